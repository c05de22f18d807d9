/*
 * Places per-app files under the external "eitri" files directory and produces URIs, unique names,
 * MIME types and Base64 content for them. The SuperAppController is held weakly, so every instance
 * method that needs a context goes through getSuperAppInstance and throws once the controller is
 * gone. getAppFile prefixes each path with a short hash of the app slug or app group id.
 * resolveInside then rejects any name that, once canonicalized, lands outside the base directory.
 * The companion helpers need no instance and work from a URI or URL alone.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.lang.ref.WeakReference
import tech.pritafen.eitri.android.service.model.EncodeOutput
import tech.pritafen.eitri.android.service.model.SelectedFileInMemory

class FileStore(
    superApp: SuperAppController
) {
    /**
     * The weak reference keeps this store from holding the controller alive; after collection
     * callers get "SuperApp.instance.disposed".
     */
    private val superAppRef = WeakReference(superApp)

    fun getSuperAppInstance(): SuperAppController {
        return superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
    }

    fun getEitriFilesDir(): File? {
        val instance = this.getSuperAppInstance()
        val context = MachineRegistry.getOrCreate(instance.instanceId).getContext()
        // getExternalFilesDir can return null when external storage is unavailable, and
        // resolveInside then treats the base as the current directory.
        return context.getExternalFilesDir("eitri")
    }

    fun getAppFile(filePath: String, useGlobalFilePath: Boolean): File {
        val identifier =
            this
                .getSuperAppInstance()
                .superAppContext
                ?.currentEitriAppContext
                ?.slug
                ?: ""
        val appGroupId = this
            .getSuperAppInstance()
            .superAppContext
            ?.currentEitriAppContext
            ?.appGroup
            ?.id
        // With useGlobalFilePath set and an app group present, all apps in that group share one
        // prefix; otherwise each app gets its own prefix from its slug.
        val discriminator = if (useGlobalFilePath && appGroupId != null) appGroupId else identifier
        val filesDir = getEitriFilesDir()
        // A filePath of "docs/a.pdf" becomes "<hash>-docs/a.pdf", so subdirectories given in
        // filePath survive the prefix.
        val uniqueName: String = "${HashUtils.sha256Short(discriminator)}-$filePath"
        return resolveInside(filesDir, uniqueName)
    }

    private fun resolveInside(base: File?, name: String): File {
        val file = File(base, name)
        val basePath = (base ?: File(".")).canonicalFile
        val resolved = file.canonicalFile
        // Canonical paths are compared with a trailing separator, so "../x" throws, and a sibling
        // such as "eitri2" does not count as inside "eitri". The base itself passes, and the file
        // is returned as given, not canonicalized.
        if (resolved != basePath && !resolved.path.startsWith(basePath.path + File.separator)) {
            throw Exception("Eitri.FileServiceError.invalidPath")
        }
        return file
    }

    @Throws(Exception::class)
    fun resolveUniqueFileName(fileName: String, directory: File, useGlobalFilePath: Boolean): String {
        val initialFile = getAppFile(fileName, useGlobalFilePath)
        val initialName = initialFile.name
        // The name is taken from getAppFile, so it carries the hash prefix. The other parts are
        // joined with no separator, so "x.v2.pdf" yields base "xv2" and extension "pdf".
        val parts = initialName.split(".")
        if (parts.size < 2) {
            throw Exception("Eitri.FileServiceError.invalidExtension")
        }
        val extension = parts[parts.size - 1]
        val baseName = parts.dropLast(1).joinToString("")
        val extensions = EitriAPI.FileExtensions.fileExtensions
        if (!extensions.contains(extension.lowercase())) {
            throw Exception("Eitri.FileServiceError.invalidExtension")
        }
        // The unsuffixed name is checked first, then "<base>-0.<ext>", "<base>-1.<ext>" and so on.
        // The first name absent from directory is returned, but no file is created for it.
        var counter = 0
        var candidate: File = File(directory, initialName)
        while (candidate.exists()) {
            val newName = "$baseName-$counter.$extension"
            candidate = File(directory, newName)
            counter++
        }
        return candidate.name
    }

    fun getFileUri(file: File, fileName: String): Uri {
        val instance = this.getSuperAppInstance()
        val context = MachineRegistry.getOrCreate(instance.instanceId).getContext()
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                val fileAuthority = "${context.packageName}.eitri.file.provider"
                FileProvider.getUriForFile(context, fileAuthority, file, fileName)
            }

            else -> {
                Uri.fromFile(file)
            }
        }
    }

    fun encodeFileToBase64(selectedFile: SelectedFileInMemory): EncodeOutput {
        val instance = this.getSuperAppInstance()
        val context = MachineRegistry.getOrCreate(instance.instanceId).getActivity()
        val cr = context.contentResolver
        val url = selectedFile.url
        val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        // The display-name result is never read. The query only decides whether the stream is
        // read; a null cursor means the file is not found.
        val cursor = cr.query(url, columns, null, null, null)
        // The whole stream is read into memory. A null cursor or a null stream from
        // openInputStream both end in "file.not.found".
        val bytes = cursor
            ?.let {
                it.moveToFirst()
                it.close()
                cr.openInputStream(url)
            }
            ?.use { stream -> stream.readBytes() }
            ?: throw Exception("Eitri.FileServiceError.file.not.found")
        // NO_WRAP keeps the encoding on one line, with no inserted newlines.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP).trim()
        return EncodeOutput("base64", base64)
    }

    companion object {
        fun getFileNameFromUri(context: Activity, uri: Uri): String? {
            var result: String? = null

            try {
                if (uri.scheme == "content") {
                    val cursor = context.contentResolver.query(uri, null, null, null, null)

                    cursor?.use {
                        val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (it.moveToFirst() && nameIndex != -1) {
                            result = it.getString(nameIndex)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("FileService", "Failed to get file name from content resolver: $uri", e)
            }

            // Fallback para quando o caminho não é content:// (ex: file://)
            if (result.isNullOrBlank()) {
                val path = uri.path
                result = path?.substringAfterLast('/')
                    ?.takeIf { it.isNotBlank() }
            }

            return result
        }

        /**
         * A URL whose extension MimeTypeMap cannot find or map falls back to
         * "application/octet-stream".
         */
        fun getMimeTypeFromUrl(url: String): String {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            return extension?.let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
            } ?: "application/octet-stream"
        }
    }
}
