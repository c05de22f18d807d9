/*
 * Reads an EitriFile according to its origin. Picked files resolve their id to a URI through
 * fileService.pickedFiles and are read from it. IO files are read by id and shared flag, then
 * wrapped by FileService.toResult. Any other origin throws.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.FileOriginEnum

internal class FileReadLambda(
    private val file: EitriFile,
    private val fileService: FileService
) {
    suspend operator fun invoke(): Any? {
        return when (file.origin) {
            FileOriginEnum.PICKER -> {
                val id = file.fileId
                val uri = fileService.pickedFiles[id]
                    ?: throw Exception("Eitri.FileServiceError.fileNotFound")
                fileService.store.read(uri)
            }

            FileOriginEnum.IO -> {
                FileService.toResult(
                    fileService.store.read(file.fileId, file.shared)
                )
            }
            else -> throw Exception("Eitri.FileServiceError.origin.unrecognized")
        }
    }
}
