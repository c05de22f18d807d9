package tech.pritafen.eitri.android.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.crypto.SHAUtils
import tech.pritafen.eitri.android.service.BASE_DIR
import tech.pritafen.eitri.android.service.HASH_SIZE
import tech.pritafen.eitri.android.service.MAX_LENGTH_FILE_NAME
import tech.pritafen.eitri.android.service.allowedExtensions
import tech.pritafen.eitri.android.service.model.EncodeOutput
import tech.pritafen.eitri.android.service.model.SelectedFileInMemory

/**
 * Utility class for file operations.
 * Contains methods for file generation, URI conversion, and file size operations.
 */
class FileUtils(private val superApp: SuperApp) {

    /**
     * Get the size of a file from its content URI.
     * 
     * @param uri The content URI of the file.
     * @return The size of the file in bytes, or -1 if the size cannot be determined.
     */
    fun getFileSizeFromUri(uri: Uri): Long {
        // Stays -1 when there is no cursor, no row or no SIZE column.
        var size = -1L
        val context = superApp.getEitriMachineContext().getAndroidUIContext()
        
        context.contentResolver.query(uri, null, null, null, null).use { cursor ->
            if (cursor != null) {
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                
                if (cursor.moveToFirst() && sizeIndex != -1) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }
        
        return size
    }

    /**
     * Encode the contents of a selected file to Base64.
     * 
     * @param selectedFileInMemory The SelectedFileInMemory object containing the file URI.
     * @return An EncodeOutput object containing the Base64-encoded file contents.
     * @throws Exception if the file is not found.
     */
    fun encodeSelectedFile(selectedFileInMemory: SelectedFileInMemory?): EncodeOutput {
        return selectedFileInMemory?.let {
            val context = superApp.getEitriMachineContext().getAndroidUIContext()
            val inputStream = getFileInputStreamFromContentUri(context, it.url)
            val fileBytes: ByteArray = inputStream?.use { stream -> stream.readBytes() }
                ?: throw Exception("Eitri.FileServiceError.file.not.found")
            val contentInBase64 = Base64.encodeToString(fileBytes, Base64.NO_WRAP).trim()

            return EncodeOutput("base64", contentInBase64)
        } ?: throw Exception("Eitri.FileServiceError.file.not.found")
    }

    /**
     * Get an InputStream from a content URI.
     * 
     * @param context The context.
     * @param uri The content URI.
     * @return An InputStream for the content URI, or null if the content resolver query returns no cursor.
     */
    fun getFileInputStreamFromContentUri(context: Context, uri: Uri): InputStream? {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)

        val returnCursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        if (returnCursor != null) {
            // The cursor only confirms the resolver knows the URI; the stream is opened whatever
            // moveToFirst returns.
            returnCursor.moveToFirst()
            returnCursor.close()
            return context.contentResolver.openInputStream(uri)
        }

        return null
    }

    /**
     * Validate the length of a file name.
     * 
     * @param fileName The file name.
     * @throws Exception if the file name is too long.
     */
    fun validateFileNameLength(fileName: String) {
        // Names longer than MAX_LENGTH_FILE_NAME (200) characters are rejected.
        if(fileName.length > MAX_LENGTH_FILE_NAME) throw Exception("Eitri.FileServiceError.file.name.is.too.big")
    }

    /**
     * Generate a unique file name.
     * 
     * @param candidate The candidate file name, including its extension.
     * @param dir The directory for the file.
     * @return A unique file name.
     * @throws Exception if the extension is invalid.
     */
    fun generateUniqueFileName(candidate: String, dir: File, eitriAppAskedForSharedContext: Boolean): String {
        val generatedFile = generateFile(candidate, eitriAppAskedForSharedContext)

        // generatedFile.name already carries the hash prefix. For "{hash}-report.pdf", the name is
        // "{hash}-report" and the extension is "pdf". With more than one dot the inner dots are
        // kept: "a.b.pdf" gives "a.b".
        val fileNameSplit = generatedFile.name.split(".")
        if (fileNameSplit.size < 2) throw Exception("Eitri.FileServiceError.invalidExtension")

        val fileExtension = fileNameSplit[fileNameSplit.size - 1]
        val fileName = fileNameSplit.dropLast(1).joinToString(".")

        // The extension is compared in lowercase, but the returned name keeps its original case.
        if (!allowedExtensions.contains(fileExtension.lowercase())) {
            throw Exception("Eitri.FileServiceError.invalidExtension")
        }

        var counter = 0
        // The unsuffixed name is tried first, then "-0", "-1" and so on, until a name is free in
        // dir.
        var filePath = File(dir, generatedFile.name)

        while (filePath.exists()) {
            val fileNameWithExtension = "${fileName}-${counter}.${fileExtension}"

            filePath = File(dir, fileNameWithExtension)
            counter++
        }

        return filePath.name
    }

    /**
     * Generate a File in the base directory.
     * 
     * @param fileName The name of the file.
     * @param eitriAppAskedForSharedContext Whether the EitriApp requested shared context.
     * @return The File object of the new generated file.
     */
    fun generateFile(fileName: String, eitriAppAskedForSharedContext: Boolean): File {
        val currentSlug = superApp.superAppContext?.currentEitriAppContext?.slug ?: ""
        val currentAppGroup = superApp.superAppContext?.currentEitriAppContext?.appGroup
        var id = currentSlug

        // Apps that ask for shared context and have an app group id share a prefix, so they see
        // each other's files. Otherwise the prefix comes from the slug.
        if(eitriAppAskedForSharedContext && currentAppGroup?.id != null) {
            id = currentAppGroup.id!!
        }

        val directory = getBaseDir()
        val prefixedFileName = "${SHAUtils.createHashSHA256(id, HASH_SIZE)}-${fileName}" // {SHA(id)}-{fileName}

        val file = File(directory, prefixedFileName)
        // Canonical paths resolve "..", so a name that would land outside the base directory is
        // rejected. With no external dir, the base is the working directory.
        val basePath = (directory ?: File("")).canonicalFile
        if (!file.canonicalFile.toPath().startsWith(basePath.toPath())) {
            throw Exception("Eitri.FileServiceError.invalid.file.name")
        }

        return file
    }

    /**
     * Get the MIME type of a file based on its URL.
     * 
     * @param url The URL of the file.
     * @return The MIME type of the file, or "application/octet-stream" if the type cannot be determined.
     */
    fun getMimeType(url: String?): String {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        
        // An empty or unknown extension finds no type and falls back to octet-stream.
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        
        if(type != null) {
            return type
        }
        
        return "application/octet-stream"
    }

    /**
     * Get the base directory for file storage.
     * 
     * @return The base directory File object, or null if the directory cannot be determined.
     */
    fun getBaseDir(): File? {
        val context = superApp.getEitriMachineContext().getAndroidContext()
        return context.getExternalFilesDir(BASE_DIR)
    }

    /**
     * Get a Uri that can be used with an Intent.
     * 
     * @param file The file to get the Uri for.
     * @param displayName The display name of the file.
     * @return The Uri for the file.
     */
    fun getUriFromFile(file: File, displayName: String): Uri? {
        val context = superApp.getEitriMachineContext().getAndroidContext()
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file)
        } else {
            return FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.eitri.file.provider",
                    file,
                    displayName
            )
        }
    }

    /**
     * Get the file name from a Uri.
     * 
     * @param context The context.
     * @param uri The Uri of the file.
     * @return The file name, or null if it cannot be determined.
     */
    fun getFileNameFromUri(context: Context, uri: Uri): String? {
        var result: String? = null

        try {
            // Only content Uris are queried; other schemes go straight to the path fallback.
            if (uri.scheme == "content") {
                val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)

                cursor.use {
                    if (it != null && it.moveToFirst()) {
                        val displayNameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (displayNameIndex != -1) {
                            result = it.getString(displayNameIndex)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are logged, and the path fallback still runs.
            Log.e("FileService", "Failed to get file name from content resolver: $uri", e)
        }

        if (result.isNullOrBlank()) {
            // Fallback to last segment of the Uri path if no display name was found.
            val path = uri.path
            // A path ending in "/" or a blank last segment yields null.
            result = path?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        }

        return result
    }
}
