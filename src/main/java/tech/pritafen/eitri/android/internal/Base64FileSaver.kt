/*
 * Decodes a Base64 payload and writes it as a new file under the file service's base directory,
 * then returns an EitriFile that describes it. The checks run in a fixed order: name length,
 * decoding, the size cap, then the base directory lookup. Each failed check throws an Exception
 * whose message is an error key, and no file is written until every check passes.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.FileService
import tech.pritafen.eitri.android.service.MAX_LENGTH_FILE_NAME

import android.util.Base64
import java.io.File
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.FileOriginEnum
import tech.pritafen.eitri.android.service.model.SaveBase64FileInput

class Base64FileSaver(
    private val fileService: FileService,
    private val input: SaveBase64FileInput,
) {
    fun save(): EitriFile {
        if (input.fileName.length > MAX_LENGTH_FILE_NAME) {
            throw Exception("Eitri.FileServiceError.file.name.is.too.big")
        }
        val buffer = try {
            Base64.decode(input.base64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            throw Exception("Eitri.FileServiceError.invalid.base64")
        }
        // 10 * 1024 * 1024 is 10,485,760 bytes, and a decoded buffer of exactly that size is still
        // accepted.
        if (buffer.size > 10 * 1024 * 1024) {
            throw Exception("Eitri.FileServiceError.save.file.too.large")
        }
        val eitriFilesDir = fileService.fileUtils.getBaseDir()
            ?: throw Exception("Eitri.FileServiceError.failed.to.save")
        // The unique name is chosen against the target directory, so this write does not reuse an
        // existing file's name.
        val filePath = File(
            eitriFilesDir.path,
            fileService.fileUtils.generateUniqueFileName(
                input.fileName,
                eitriFilesDir,
                input.shared
            )
        )
        // For example, a stored name "ab12-report-v2.pdf" yields "report-v2.pdf", because only the
        // first '-' segment is dropped; size is read back from disk after the write.
        filePath.writeBytes(buffer)
        // The stored name carries a unique prefix before the first '-', which is stripped here
        return EitriFile(
            fileId = filePath.name.split("-").drop(1).joinToString("-"),
            fileName = filePath.name.split("-").drop(1).joinToString("-"),
            size = filePath.length().toInt(),
            mimeType = fileService.fileUtils.getMimeType(filePath.name),
            origin = FileOriginEnum.IO,
            shared = input.shared
        )
    }
}
