/*
 * Maps file extensions to MIME types, case-insensitively: null gives an empty array, and any
 * unknown extension throws, so no partial list is returned.
 */
package tech.pritafen.eitri.android.internal

import android.webkit.MimeTypeMap

object MimeTypeResolver {
    fun mimeTypesFromExtensions(extensions: Array<String>?): Array<String> {
        if (extensions == null) {
            return emptyArray()
        }
        val mimeTypes = extensions.map { ext ->
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase())
                ?: throw Exception("FileServiceError.InvalidExtension")
        }
        return mimeTypes.toTypedArray()
    }
}
