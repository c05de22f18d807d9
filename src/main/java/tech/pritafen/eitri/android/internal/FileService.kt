/*
 * Handles file work for one MachineLoader instance: opening, sharing, picking, screen capture and
 * base64 encoding. Each suspend method first gets the current activity through
 * ContextProviderHolder using app.instanceId. It then does disk work on Dispatchers.IO and UI work
 * on Dispatchers.Main, in that order. pickFiles records every named pick in selectedFiles under a
 * random UUID, and the same id is returned to the caller so the file can be found again later.
 */
package tech.pritafen.eitri.android.internal

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.EncodeOutput
import tech.pritafen.eitri.android.service.model.FileOriginEnum
import tech.pritafen.eitri.android.service.model.FilePickerType
import tech.pritafen.eitri.android.service.model.OpenFileInput
import tech.pritafen.eitri.android.service.model.OpenFilePickerInput
import tech.pritafen.eitri.android.service.model.SelectedFileInMemory
import tech.pritafen.eitri.android.service.model.ShareFileInput

internal class FileService(
    app: MachineLoader,
    val pickerHelper: MimeTypeResolver,
    val uriResolver: FileUriHelper
) {
    /**
     * Held weakly so the service does not keep the loader alive; the app getter throws
     * "SuperApp.instance.disposed" once it has been collected.
     */
    val appRef: WeakReference<MachineLoader> = WeakReference(app)
    /**
     * Maps ids handed out by pickFiles to each pick's name and content Uri.
     */
    val selectedFiles: HashMap<String, SelectedFileInMemory> = hashMapOf()

    val app: MachineLoader get() = appRef.get() ?: throw Exception("SuperApp.instance.disposed")


    suspend fun openFile(input: OpenFileInput) {
        // The activity is looked up before any dispatcher switch, so later steps all use the same
        // instance.
        val activity = ContextProviderHolder.getOrCreateContext(app.instanceId).currentActivity()
        val file = withContext(Dispatchers.IO) {
            createOpenFile(input)
        }
        val exists = withContext(Dispatchers.IO) {
            fileExists(file)
        }
        // A missing file aborts with an error code before any UI is shown.
        if (!exists) {
            throw Exception("Eitri.FileServiceError.file.not.found")
        }
        withContext(Dispatchers.Main) {
            openFileOnMain(file, input, activity)
        }
    }


    suspend fun shareFile(input: ShareFileInput) {
        val activity = ContextProviderHolder.getOrCreateContext(app.instanceId).currentActivity()
        val file = withContext(Dispatchers.IO) {
            prepareShareFile(input)
        }
        val exists = withContext(Dispatchers.IO) {
            fileExists(file)
        }
        if (!exists) {
            throw Exception("Eitri.FileServiceError.file.not.found")
        }
        withContext(Dispatchers.Main) {
            shareFileOnMain(file, input, activity)
        }
    }

    suspend fun pickFiles(
        input: OpenFilePickerInput,
        type: FilePickerType
    ): List<EitriFile> {
        val files = mutableListOf<EitriFile>()
        // The cast throws ClassCastException if the current activity does not implement
        // ActivityResultHost.
        val holder = ContextProviderHolder.getOrCreateContext(app.instanceId).currentActivity() as ActivityResultHost
        // The picker runs on Main and returns a Set, so a Uri picked twice appears only once.
        val uris: Set<Uri> = withContext(Dispatchers.Main) {
            if (type == FilePickerType.IMAGE) {
                pickImageUris(pickerHelper, input, holder)
            } else {
                pickDocumentUris(pickerHelper, input, holder)
            }
        }
        val activity: Context = ContextProviderHolder.getOrCreateContext(app.instanceId).currentActivity()
        for (uri: Uri in uris) {
            var tempFilename: String? = FileUriHelper.getFileNameFromUri(activity, uri)
            // Stays -1 when the query returns null, the cursor has no rows or there is no SIZE
            // column.
            var tempFilesize: Long = -1L
            val currentContext = ContextProviderHolder.getOrCreateContext(uriResolver.getSuperAppInstance().instanceId).currentActivity() as Context
            val cursor = currentContext.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                // moveToFirst must succeed before reading, and sizeIndex -1 means the provider has
                // no SIZE column.
                if (it.moveToFirst() && sizeIndex != -1) {
                    tempFilesize = it.getLong(sizeIndex)
                }
            }
            val id = UUID.randomUUID().toString()
            // A Uri whose name cannot be resolved is dropped: it is neither returned nor stored in
            // selectedFiles.
            if (tempFilename != null) {
                // An unknown MIME type becomes an empty string.
                val mime = activity.contentResolver.getType(uri) ?: ""
                files.add(
                    EitriFile(
                        id,
                        tempFilename,
                        tempFilesize.toInt(),
                        mime,
                        FileOriginEnum.PICKER,
                        false
                    )
                )
                // Stored under the same id as the returned EitriFile, so later calls can map that
                // id back to the Uri.
                selectedFiles[id] = SelectedFileInMemory(
                    id = id,
                    name = tempFilename,
                    uri = uri
                )
            }
        }
        return files
    }

    suspend fun captureScreen() {
        val activity = ContextProviderHolder.getOrCreateContext(app.instanceId).currentActivity()
        // The snapshot is taken on Main, saved on IO, then shared on Main.
        val bitmap = withContext(Dispatchers.Main) {
            snapshotWebView(activity)
        }
        val uri = withContext(Dispatchers.IO) {
            saveScreenshot(bitmap)
        }
        withContext(Dispatchers.Main) {
            shareScreenshot(activity, uri)
        }
    }

    companion object {
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes.
         */
        private const val MAX_ENCODABLE_FILE_SIZE = 10 * 1024 * 1024

        @JvmStatic
        fun encodeFileToBase64(file: File): EncodeOutput {
            if (!file.exists()) {
                throw Exception("Eitri.FileServiceError.file.not.found")
            }
            // A 10,485,761-byte file is rejected here, while one of exactly 10,485,760 bytes
            // passes.
            if (file.length().toInt() > MAX_ENCODABLE_FILE_SIZE) {
                throw Exception("Eitri.FileServiceError.encode.file.too.large")
            }
            // Any read failure is logged with its cause, then rethrown as a plain exception
            // carrying only the error code.
            val bytes = try {
                FileInputStream(file).use { fis ->
                    val buffer = ByteArray(file.length().toInt())
                    fis.read(buffer)
                    buffer
                }
            } catch (ex: Exception) {
                Log.e("FileService", "Error encoding file", ex)
                throw Exception("Eitri.FileServiceError.encode.file.read.error")
            }
            // NO_WRAP gives a single line with no newline breaks inside the encoded text.
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            return EncodeOutput(
                "base64",
                value = base64.trim().toString()
            )
        }
    }
}
