/*
 * Opens a file in another app through an ACTION_VIEW intent. The URI comes from the owner's
 * fileService2 and the MIME type from the file path. Failures are turned into one of two fixed
 * error messages.
 */
package tech.pritafen.eitri.android.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import java.io.File
import tech.pritafen.eitri.android.service.model.OpenFileInput

/**
 * Suspend lambda that opens [file] in an external app through an ACTION_VIEW intent.
 */
class OpenFileLambda(
    private val owner: FileService,
    private val file: File,
    private val input: OpenFileInput,
    private val context: Context
) {
    operator fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                val uri = owner.fileService2.getFileUri(
                    file,
                    input.fileName
                )

                setDataAndType(uri, FileStore.getMimeTypeFromUrl(file.path))
                // This flag lets the receiving app read the URI granted through the intent's data.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // This catch must come before the generic one, because ActivityNotFoundException is
            // itself an Exception. The original exception is not kept as the cause, so only the
            // message reaches the caller.
            throw Exception("Eitri.FileServiceError.no.app.available.to.open.this.file.type")
        } catch (e: Exception) {
            throw Exception("Eitri.FileServiceError.cannot.open.file")
        }
    }
}
