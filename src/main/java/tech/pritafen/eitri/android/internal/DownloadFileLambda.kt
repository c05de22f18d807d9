/*
 * Downloads the file named in DownloadInput into the app's Eitri files folder and describes it as
 * an EitriFile. It checks the name first, then picks a unique target file, and then has the HTTP
 * service write into that file. An empty file afterwards counts as a failed download.
 */
package tech.pritafen.eitri.android.internal

import java.io.File
import tech.pritafen.eitri.android.service.model.DownloadInput
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.FileOriginEnum

/**
 * Download file from url and save it
 */
internal class DownloadFileLambda(
    private val fileService: FileService,
    private val input: DownloadInput,
) {
    suspend fun download(): EitriFile {
        if (input.fileName.length > 200) throw Exception("Eitri.FileServiceError.file.name.is.too.big")

        val folder = fileService.fileStore.getEitriFilesDir() ?: throw Exception("Eitri.FileServiceError.failed.to.save")
        val fileUri = File(
            folder.path,
            fileService.fileStore.resolveUniqueFileName(input.fileName, folder, input.shared)
        )
        fileService.getSuperApp().services.httpService.downloadFile(input, fileUri)
        // Only a zero-length file is treated as a failed download.
        if (fileUri.length().toInt() != 0) {
            // Strip the prefix before the first '-'
            val fileName = fileUri.name.split('-').drop(1).joinToString("-")
            return EitriFile(
                fileName,
                fileName,
                fileUri.length().toInt(),
                fileService.fileStore.getMimeTypeFromUrl(fileUri.name),
                FileOriginEnum.IO,
                input.shared
            )
        } else {
            throw Exception("Eitri.FileServiceError.failed.to.download")
        }
    }
}
