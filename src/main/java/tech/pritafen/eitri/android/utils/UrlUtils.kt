/*
 * Appends query parameters to a URL string and reads a URL's query back into a map, both through
 * android.net.Uri.
 */
package tech.pritafen.eitri.android.utils

import android.net.Uri

class UrlUtils {
    companion object {
        fun appendUrlParams(uri: String, params: List<UrlParams>): String {
            var currentUri = Uri.parse(uri)

            for (param in params) {
                // Each pair is appended in list order, and a repeated key adds another occurrence
                // rather than replacing the earlier one.
                currentUri = currentUri.buildUpon().appendQueryParameter(param.key, param.value).build()
            }

            return currentUri.toString()
        }

        fun extractQueryParams(urlString: String): Map<String, String> {
            val uri = Uri.parse(urlString)
            val queryParams = uri.queryParameterNames
            // A repeated name keeps only the value that getQueryParameter returns; a null value
            // maps to "".
            return queryParams.associateWith { uri.getQueryParameter(it) ?: "" }
        }
    }
}
