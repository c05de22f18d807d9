/*
 * Offers the uri to other apps through an ACTION_SEND chooser, typed with the content resolver's
 * MIME type or image/png when the resolver reports none.
 */
package tech.pritafen.eitri.android.internal

import android.content.Context
import android.content.Intent
import android.net.Uri

// Opens the system share sheet for the given uri
internal class ShareFileCoroutine2(
    private val context: Context,
    private val uri: Uri
) {
    fun invoke() {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri) ?: "image/png"

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, uri)
            type = mimeType
            // Lets the chosen app read a content uri it holds no permission for.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(
            Intent.createChooser(
                shareIntent,
                "Share"
            )
        )
    }
}
