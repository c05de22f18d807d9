/*
 * Deletes the single file that the FileService's resolver locates from the request's file name and
 * shared flag, reporting whether the deletion succeeded.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.DeleteFileInput

internal class DeleteFileAction (
    fileService: FileService,
    request: DeleteFileInput
) {
    private val fileService: FileService
    private val deleteRequest: DeleteFileInput

    init {
        this.fileService = fileService
        this.deleteRequest = request
    }

    fun delete(): Boolean {
        val file = fileService.fileResolver.getFile(
            deleteRequest.fileName, deleteRequest.shared
        )
        // A missing file throws, but an existing file that cannot be deleted only returns false.
        if (file.exists()) {
            return file.delete()
        } else {
            throw Exception("Eitri.FileServiceError.failedToDeleteFile")
        }
    }
}
