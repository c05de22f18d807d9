/*
 * Re-encodes the query part of a URL one parameter at a time and leaves the base unchanged. A key
 * or value is passed to URLEncoder only when it holds a character other than letters, digits,
 * "-_.~" or a complete %XX escape. Empty pairs are dropped, and a pair without '=' gets an empty
 * value.
 */
package tech.pritafen.eitri.android.internal

import java.net.URLEncoder

/** URL query parameter encoder */
internal object UrlQueryEncoder {
    fun encodeUrlQuery(url: String): String {
        val questionMarkIndex = url.indexOf('?')
        if (questionMarkIndex == -1) return url

        val baseUrl = url.substring(0, questionMarkIndex)
        val queryString = url.substring(questionMarkIndex + 1)
        if (queryString.isEmpty()) return baseUrl

        val params = queryString.split("&")
            .filter { it.isNotEmpty() }
            .map {
                // limit = 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
                // "b=c", which is then encoded to "b%3Dc".
                val parts = it.split("=", limit = 2)
                parts[0] to if (parts.size > 1) parts[1] else ""
            }

        if (params.isEmpty()) return baseUrl

        val encodedParams = params.map { (key, value) ->
            val encodedKey = if (key.needsEncoding()) {
                // A part that mixes escapes and raw characters is encoded whole, so "a%20b c"
                // becomes "a%2520b+c".
                URLEncoder.encode(key, "UTF-8")
            } else {
                key
            }
            val encodedValue = if (value.needsEncoding()) {
                URLEncoder.encode(value, "UTF-8")
            } else {
                value
            }
            "$encodedKey=$encodedValue"
        }

        return "$baseUrl?${encodedParams.joinToString("&")}"
    }

    fun String.needsEncoding(): Boolean {
        if (this.isEmpty()) return false

        var index = 0
        while (index < this.length) {
            val char = this[index]
            // isLetterOrDigit is Unicode-aware, so non-ASCII letters such as 'é' do not by
            // themselves trigger encoding.
            if (char.isLetterOrDigit() || "-_.~".contains(char)) {
                index++
                continue
            }
            // Only a complete percent-escape (%XX with hex digits) is left as is
            if (char != '%' || index + 2 >= this.length) return true
            val next = this[index + 1]
            if (!((next in '0'..'9') || (next in 'A'..'F') || (next in 'a'..'f'))) return true
            val secondAfter = this[index + 2]
            if (!((secondAfter in '0'..'9') || (secondAfter in 'A'..'F') ||
                    (secondAfter in 'a'..'f'))
            ) return true
            index += 3
        }
        return false
    }
}
