/*
 * Builds the app's list of cached files by scanning the file store's directory and keeping entries
 * whose name up to the first dash equals the app file name with its dashes removed. Each match
 * becomes an IO-origin EitriFile, and the list is sorted case-insensitively by FileNameComparator.
 */
package tech.pritafen.eitri.android.internal

import java.io.File

import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.FileOriginEnum

internal class CacheFileListLambda(val fileService: FileService) {
    suspend operator fun invoke(): List<EitriFile> {
        var listOfFiles: List<EitriFile> = listOf()

        val eitriAppFile: File? = fileService.fileStore.eitriFilesDir
        // The let block runs even when listFiles returns null, so a missing directory yields an
        // empty list, which is still sorted.
        val eitriFilesList = eitriAppFile?.takeIf { it.exists() }?.listFiles().let { files ->
            if (files != null) {
                val name = fileService.fileStore.getAppFile("", false).name
                for (file in files) {
                    // Only files whose prefix matches the app file name without dashes
                    val hash = file.name.split("-")[0]
                    // With an app file name "ab-cd" the target is "abcd": "abcd-photo.png" splits
                    // to "abcd" and is kept, while "abcd.png" stays whole and is skipped.
                    if (hash == name.replace("-", "")) {
                        val originalFilename = file.name.replace(name, "")
                        // Both name fields get the name with the app file name removed, the length
                        // is narrowed to Int, and the MIME type comes from the full file name.
                        val eitriFile = EitriFile(
                            originalFilename,
                            originalFilename,
                            file.length().toInt(),
                            fileService.fileStore.getMimeTypeFromUrl(file.name),
                            FileOriginEnum.IO,
                            false
                        )
                        listOfFiles = listOfFiles + eitriFile
                    }
                }
            }
            listOfFiles
        }.sortedWith(FileNameComparator(String.CASE_INSENSITIVE_ORDER))
        return eitriFilesList
    }
}
