/*
 * Manages app files: it downloads into a base directory, base64-encodes files from disk or from
 * the picker, opens, shares, lists and deletes stored files, and saves a web view capture as a PNG
 * to share. Files on disk are found by name plus a shared flag through fileUtils.generateFile.
 * Picker files are found by a random UUID kept in selectedFileMap, so openFilePicker must run
 * before encode can resolve a PICKER file. Failures are thrown as plain Exceptions whose message
 * is a dotted error key.
 */
package tech.pritafen.eitri.android.service

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.DeleteFileInput
import tech.pritafen.eitri.android.service.model.DownloadInput
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.EncodeInput
import tech.pritafen.eitri.android.service.model.EncodeOutput
import tech.pritafen.eitri.android.service.model.FileOriginEnum
import tech.pritafen.eitri.android.service.model.FilePickerType
import tech.pritafen.eitri.android.service.model.ListFileInput
import tech.pritafen.eitri.android.service.model.OpenFileInput
import tech.pritafen.eitri.android.service.model.OpenFilePickerInput
import tech.pritafen.eitri.android.service.model.SelectedFileInMemory
import tech.pritafen.eitri.android.service.model.ShareFileInput
import tech.pritafen.eitri.android.utils.FileUtils
import tech.pritafen.eitri.android.utils.ThemeUtils
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

const val MAX_LENGTH_FILE_NAME = 200

val allowedExtensions = arrayOf(
    "txt", "rtf", "pdf", "md",
    "xls", "xlsx", "csv", "gsheet",
    "ppt", "pptx",
    "doc", "docx", "gdoc",
    "jpg", "jpeg", "png", "heif", "heic", "gif",
    "mp3", "wav",
    "mp4", "avi",
    "zip", "rar",
    "epub", "mobi",
    "key", "pages", "numbers", "keynote",
    "plainText"
)

/**
 * 10 * 1024 * 1024 = 10,485,760 bytes is the largest file encode(File) accepts; the base64 text
 * for a file of that size is about 14 MB.
 */
const val MAX_SIZE_TO_ENCODE_IN_BYTES = 10 * 1024 * 1024

const val BASE_DIR = "eitri"

const val HASH_SIZE = 32

class FileService(
    val superApp: SuperApp,
    val documentPickerService: DocumentPickerService,
    val fileUtils: FileUtils,
) {

    // Memory to keep file URIs from the file picker. (fileId -> selected file)
    var selectedFileMap: HashMap<String, SelectedFileInMemory> = hashMapOf()
        private set

    /**
     * Validates the name, picks a unique name in the base directory, streams the download into it,
     * and returns metadata with the name prefix stripped.
     */
    suspend fun download(args: DownloadInput): EitriFile {
        fileUtils.validateFileNameLength(args.fileName)
        val directory = fileUtils.getBaseDir()
            ?: throw Exception("Eitri.FileServiceError.failed.to.save")

        val file = File(directory.path, fileUtils.generateUniqueFileName(args.fileName, directory, args.shared))

        superApp.superAppService.httpService.downloadFile(args, file)

        // A zero-byte result counts as a failed download even if the HTTP call returned normally.
        if (file.length().toInt() == 0) {
            throw Exception("Eitri.FileServiceError.failed.to.download")
        }

        // Drops everything up to the first dash, so "abc-report-v2.pdf" gives
        // ["abc","report","v2.pdf"], which rejoins as "report-v2.pdf".
        val fileNameWithoutHash = file.name
            .split('-')
            .drop(1)
            .joinToString("-")

        // fileId and fileName both hold the stripped name, so a later encode(EitriFile) with IO
        // origin passes that name back to generateFile.
        return EitriFile(
            fileNameWithoutHash,
            fileNameWithoutHash,
            file.length().toInt(),
            fileUtils.getMimeType(file.name),
            FileOriginEnum.IO,
            args.shared
        )
    }

    /**
     * When both fields are set, fileId wins: the picker map is checked first and fileName is
     * ignored.
     */
    fun encode(args: EncodeInput): EncodeOutput {
        if (args.fileName == null && args.fileId == null) {
            throw Exception("Eitri.FileServiceError.encode.fileName.or.fileId.required")
        }
        var file: File? = null
        if (args.fileId != null) {
            val selectedFileInMemory = getSelectedFile(args.fileId!!, selectedFileMap)
            return fileUtils.encodeSelectedFile(selectedFileInMemory);
        }
        if (args.fileName != null) {
            file = fileUtils.generateFile(args.fileName!!, args.shared)
            return this.encode(file);
        }
        throw Exception("Eitri.FileServiceError.origin.unrecognized")
    }

    /**
     * Dispatches on origin: PICKER looks up the URI by fileId, while IO treats fileId as a file
     * name on disk, as download and list set it.
     */
    fun encode(eitriFile: EitriFile): EncodeOutput {
        if (eitriFile.origin == FileOriginEnum.PICKER) {
            val selectedFileInMemory = getSelectedFile(eitriFile.fileId, selectedFileMap)
            return fileUtils.encodeSelectedFile(selectedFileInMemory)
        }
        if (eitriFile.origin == FileOriginEnum.IO) {
            val file = fileUtils.generateFile(eitriFile.fileId, eitriFile.shared)
            return this.encode(file)
        }
        throw Exception("Eitri.FileServiceError.origin.unrecognized")
    }

    /**
     * Reads the whole file into one buffer sized to its length, so the size check must come first
     * to bound memory.
     */
    private fun encode(file: File): EncodeOutput {
        if (!file.exists()) {
            throw Exception("Eitri.FileServiceError.file.not.found")
        }

        if (file.length().toInt() > MAX_SIZE_TO_ENCODE_IN_BYTES) {
            throw Exception("Eitri.FileServiceError.encode.file.too.large")
        }

        return try {
            val buffer = ByteArray(file.length().toInt())
            FileInputStream(file).use { it.read(buffer) }
            // NO_WRAP keeps the output on a single line without line breaks.
            val base64Encoded: String = Base64.encodeToString(buffer, Base64.NO_WRAP)
            val base64Content = base64Encoded.trim()
            EncodeOutput("base64", base64Content)
        } catch (e: Exception) {
            e.printStackTrace()
            throw Exception("Eitri.FileServiceError.encode.file.read.error")
        }
    }

    /**
     * Launches an ACTION_VIEW intent with a URI from fileUtils; the read grant lets the receiving
     * app open a file it could not otherwise access.
     */
    fun open(fileInput: OpenFileInput) {
        val context = superApp.getEitriMachineContext().getAndroidUIContext()
        val file = fileUtils.generateFile(fileInput.fileName, fileInput.shared)
        if (!file.exists()) {
            throw Exception("Eitri.FileServiceError.file.not.found")
        } else {
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(fileUtils.getUriFromFile(file, fileInput.fileName), fileUtils.getMimeType(file.path))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                throw Exception("Eitri.FileServiceError.no.app.available.to.open.this.file.type")
            } catch (e: Exception) {
                throw Exception("Eitri.FileServiceError.cannot.open.file")
            }
        }
    }

    /**
     * Returns an empty list when the base directory is missing or unreadable; otherwise it keeps
     * only the files whose prefix matches the requested shared flag.
     */
    fun list(listInput: ListFileInput? = null): List<EitriFile> {
        var fileList = listOf<EitriFile>()
        val directory = fileUtils.getBaseDir()
        if (directory != null && directory.exists()) {
            val filesInDirectory = directory.listFiles()
            if (filesInDirectory != null) {
                // generateFile with an empty name yields the prefix that stored names start with;
                // e.g. if its name were "h-", then "h-report.pdf" has fileHash "h", matches "h",
                // and is listed as "report.pdf".
                val baseFile = fileUtils.generateFile("", listInput?.shared ?: false)
                val baseFileName = baseFile.name
                for (file in filesInDirectory) {
                    val fileHash = file.name.split("-")[0]
                    if (fileHash == baseFileName.replace("-", "")) {
                        val cleanFileName = file.name.replace(baseFileName, "")
                        fileList += EitriFile(
                            cleanFileName,
                            cleanFileName,
                            file.length().toInt(),
                            fileUtils.getMimeType(file.name),
                            FileOriginEnum.IO,
                            listInput?.shared ?: false
                        )
                    }
                }
            }
        }
        // Sorting is case-insensitive, so "b.txt" comes before "C.txt".
        return fileList.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.fileName })
    }

    /**
     * Same lookup and error pattern as open, but sends ACTION_SEND through a system chooser titled
     * "Share".
     */
    fun share(fileInput: ShareFileInput) {
        val context = superApp.getEitriMachineContext().getAndroidUIContext()
        val file = fileUtils.generateFile(fileInput.fileName, fileInput.shared)
        if (!file.exists()) {
            throw Exception("Eitri.FileServiceError.file.not.found")
        } else {
            try {
                val shareIntent =
                    Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_STREAM, fileUtils.getUriFromFile(file, fileInput.fileName))
                        type = fileUtils.getMimeType(file.path)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                context.startActivity(Intent.createChooser(shareIntent, "Share"))
            } catch (e: ActivityNotFoundException) {
                throw Exception("Eitri.FileServiceError.no.app.available.to.share.this.file.type")
            } catch (e: Exception) {
                throw Exception("Eitri.FileServiceError.cannot.share.file")
            }
        }
    }

    /**
     * A missing file is reported as a delete failure rather than file.not.found.
     */
    fun delete(fileInput: DeleteFileInput) {
        val fileToDelete = fileUtils.generateFile(fileInput.fileName, fileInput.shared)
        if (!fileToDelete.exists()) {
            throw Exception("Eitri.FileServiceError.failedToDeleteFile")
        }
        fileToDelete.delete()
    }

    /**
     * Shows the image or document picker, then wraps each returned URI in an EitriFile with a
     * fresh UUID and shared set to false.
     */
    suspend fun openFilePicker(openFilePickerInput: OpenFilePickerInput, pickerType: FilePickerType = FilePickerType.DOCUMENT): List<EitriFile> {
        val selectedFiles = arrayListOf<EitriFile>()
        val activity =
            superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
        val filePathList = if (pickerType == FilePickerType.IMAGE) {
            documentPickerService.pickImage(openFilePickerInput, activity)
        } else {
            documentPickerService.pickDocument(openFilePickerInput, activity)
        }
        val ctx = superApp.getEitriMachineContext().getAndroidUIContext()
        filePathList.forEach { filePath ->
            val fileName = fileUtils.getFileNameFromUri(ctx, filePath)
            val fileSize = fileUtils.getFileSizeFromUri(filePath)
            val fileId = UUID.randomUUID().toString()
            // URIs whose display name cannot be resolved are skipped, so the result can be shorter
            // than the picker's selection.
            if (fileName != null) {
                // An empty string stands in when the content resolver knows no MIME type.
                val mimeType = ctx.contentResolver.getType(filePath) ?: ""
                selectedFiles.add(EitriFile(fileId, fileName, fileSize.toInt(), mimeType, FileOriginEnum.PICKER, false))
                // Keeps the URI under the same UUID given to the caller, which is how encode later
                // reads the picked content.
                this.selectedFileMap.put(fileId, SelectedFileInMemory(fileId, fileName, filePath))
            }
        }
        return selectedFiles
    }

    /**
     * Takes the map as a parameter rather than reading the field; despite the nullable return
     * type, it either returns an entry or throws fileNotFound.
     */
    fun getSelectedFile(fileId: String, selectedFileMap: HashMap<String, SelectedFileInMemory>): SelectedFileInMemory? {
        val memory = selectedFileMap.get(fileId)
        if (memory != null) {
            return memory
        }
        throw Exception("Eitri.FileServiceError.fileNotFound")
    }

    /**
     * Renders the web view into a bitmap, writes it as a PNG in the base directory, and offers it
     * through a share chooser.
     */
    fun takeScreenshotAndShare() {
        val context = superApp.getEitriMachineContext().getAndroidUIContext()
        // The web view is held by a weak reference; if it has been collected, this throws instead
        // of drawing.
        val webViewStrongRef = (superApp.eitriAppMessageProcessor.webViewInstance.get()
            ?: throw Exception("eitriView.illegal.state"))

        val statusBarHeight = ThemeUtils.getStatusBarHeight(context.resources)

        // Create bitmap of the webview content
        var bitmap = Bitmap.createBitmap(webViewStrongRef.width, webViewStrongRef.height + statusBarHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Shifting by the negative scroll offsets places the currently visible part of the page at
        // the bitmap origin.
        canvas.translate(
            -webViewStrongRef.scrollX.toFloat(),
            -webViewStrongRef.scrollY.toFloat()
        )
        webViewStrongRef.draw(canvas)

        // Save bitmap to file
        val directory = fileUtils.getBaseDir() ?: throw Exception("Eitri.FileServiceError.failed.to.save")
        // The millisecond timestamp keeps repeated screenshots from overwriting each other in most
        // cases.
        val file = File(directory, "screenshot_${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        }

        // Create intent to share the screenshot
        val uri = this.fileUtils.getUriFromFile(file, "screenshot") ?: throw Exception("file.location.error")
        // Falls back to image/png when the resolver cannot report a type for the URI.
        val mimeType = context.contentResolver.getType(uri) ?: "image/png"
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = mimeType
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(shareIntent, "Share"))
    }
}
