/*
 * Writes a bitmap as a PNG into the directory given by the file service's resolver. It then maps
 * the written file to a logical Uri under the name "screenshot".
 */
package tech.pritafen.eitri.android.internal

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

internal class ScreenshotSaver(
    private val storage: FileService,
    private val bitmap: Bitmap
) {
    suspend fun save(): Uri {
        val folder = this.storage.uriResolver.resolveDirectory()
        if (folder != null) {
            // The millisecond timestamp keeps file names distinct unless two saves happen in the
            // same millisecond.
            val fileName = "screenshot_${System.currentTimeMillis()}.png"
            val imageFile = File(folder, fileName)
            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
            val logicalPath = this.storage.uriResolver.resolve(imageFile, "screenshot")
            if (logicalPath != null) {
                return logicalPath
            }
            // This is reached after the file has been written, so the PNG stays on disk when the
            // resolve fails.
            throw Exception("file.location.error")
        }
        throw Exception("Eitri.FileServiceError.failed.to.save")
    }
}
