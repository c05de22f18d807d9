/*
 * Opens the system chooser to share one file. The ACTION_SEND intent carries the file's Uri from
 * the owner's FileStore under the requested file name and a MIME type derived from the path. Any
 * failure is rethrown as a plain Exception with a fixed message.
 */
package tech.pritafen.eitri.android.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import java.io.File
import tech.pritafen.eitri.android.service.model.ShareFileInput

internal class ShareFileCoroutine(
    private val owner: FileService,
    private val file: File,
    private val input: ShareFileInput,
    private val context: Context
) {
    fun share() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                putExtra(
                    Intent.EXTRA_STREAM,
                    owner.fileStore.getFileUri(file, fileName = input.fileName)
                )
                type = FileStore.getMimeTypeFromUrl(file.path)
                // Without this grant the app receiving the share could not read the content Uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(Intent.createChooser(shareIntent, "Share"))
        } catch (e: ActivityNotFoundException) {
            throw Exception("Eitri.FileServiceError.no.app.available.to.share.this.file.type")
        } catch (e: Exception) {
            throw Exception("Eitri.FileServiceError.cannot.share.file")
        }
    }
}
