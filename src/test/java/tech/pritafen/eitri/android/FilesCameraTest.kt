/*
 * Drives the player's file, picker, screenshot and camera bridge methods under Robolectric,
 * checking both the promise replies and what lands on disk or in started intents. Each test takes
 * a running page from the shared host and sends bridge calls. A call that opens another activity
 * is posted instead. The test then catches the started intent, feeds back a result through the
 * activity shadow, and only after that awaits the reply. Files are checked directly in the
 * player's external "eitri" directory, where stored names carry a prefix before the name the page
 * gave.
 */
package tech.pritafen.eitri.android

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.eitri.android.LocalHttpServer.Companion.reply
import tech.pritafen.eitri.android.TestHost.awaitReply
import tech.pritafen.eitri.android.TestHost.awaitStarted
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.player
import tech.pritafen.eitri.android.TestHost.postBridge
import tech.pritafen.eitri.android.TestHost.runningPage

@RunWith(RobolectricTestRunner::class)
class FilesCameraTest {
    /**
     * Returns the reply's "res" value after asserting the promise was resolved. The whole reply is
     * the failure message, so a wrong outcome shows what came back.
     */
    private fun JSONObject.resolved(): Any = get("res").also { assertEquals(toString(), "resolvePromise", getString("methodName")) }
    private fun JSONObject.rejection(): Any = get("res").also { assertEquals(toString(), "rejectPromise", getString("methodName")) }
    /**
     * The directory the bridge writes app files to. Tests read and alter it here to check names
     * and sizes behind the bridge's back.
     */
    private val filesDir get() = File(player.getExternalFilesDir("eitri")!!.path)

    @Test
    fun downloadSaveEncodeListAndDeleteAppFiles() {
        LocalHttpServer(
            mapOf(
                "/report.pdf" to { exchange -> exchange.reply(200, "%PDF-1.4 report", "application/pdf") },
                "/slow.pdf" to { exchange -> Thread.sleep(1500); exchange.reply(200, "%PDF-1.4 late", "application/pdf") },
            )
        ).use { server ->
            val page = runningPage()
            // The handler sleeps 1500 ms before answering, so a timeout of 200 makes this download
            // reject before any body arrives.
            val late = callBridge(page, "fileDownload", """{"url":"${server.url("/slow.pdf")}","fileName":"late.pdf","httpConfig":{"timeout":200}}""")
            assertTrue(late.rejection().toString().startsWith("Timed out"))
            val downloaded = callBridge(page, "fileDownload", """{"url":"${server.url("/report.pdf")}","fileName":"report.pdf"}""").resolved() as JSONObject
            assertEquals("report.pdf", downloaded.getString("fileName"))
            assertEquals("application/pdf", downloaded.getString("mimeType"))
            // On disk the name gains a prefix and a dash. Only the suffix is matched.
            assertTrue(filesDir.list()!!.any { it.endsWith("-report.pdf") })
            callBridge(page, "fileSaveBase64", """{"fileName":"note.txt","base64":"aGVsbG8="}""").resolved()
            // A shared file goes to a separate place. It must be read back with shared set, and
            // the plain list below does not include it.
            callBridge(page, "fileSaveBase64", """{"fileName":"team.txt","base64":"aGk=","shared":true}""").resolved()
            val encoded = callBridge(page, "fileEncode", """{"fileName":"note.txt"}""").resolved() as JSONObject
            assertEquals("aGVsbG8=", encoded.getString("fileEncoded"))
            val names = { list: JSONArray -> (0 until list.length()).map { list.getJSONObject(it).getString("fileName") } }
            // The list reports the names the page gave, without the disk prefix. Neither the
            // shared team.txt nor the timed-out late.pdf appears.
            assertEquals(listOf("note.txt", "report.pdf"), names(callBridge(page, "fileList").resolved() as JSONArray))
            callBridge(page, "fileDelete", """{"fileName":"note.txt"}""").resolved()
            assertEquals(listOf("report.pdf"), names(callBridge(page, "fileList").resolved() as JSONArray))
            // Reading the shared file with shared set returns its own content, so shared and plain
            // files are kept apart.
            assertEquals("aGk=", (callBridge(page, "fileEncode", """{"fileName":"team.txt","shared":true}""").resolved() as JSONObject).getString("fileEncoded"))
        }
    }

    @Test
    fun fileErrors() {
        val page = runningPage()
        // Missing arguments, a missing file, a disallowed extension and an oversized file each map
        // to their own rejection string.
        assertEquals("Eitri.FileServiceError.encode.fileName.or.fileId.required", callBridge(page, "fileEncode").rejection())
        assertEquals("Eitri.FileServiceError.file.not.found", callBridge(page, "fileEncode", """{"fileName":"none.txt"}""").rejection())
        assertEquals("Eitri.FileServiceError.failedToDeleteFile", callBridge(page, "fileDelete", """{"fileName":"none.txt"}""").rejection())
        // The .exe name is refused before anything is written.
        assertEquals("Eitri.FileServiceError.invalidExtension", callBridge(page, "fileSaveBase64", """{"fileName":"run.exe","base64":"aGk="}""").rejection())
        callBridge(page, "fileSaveBase64", """{"fileName":"big.txt","base64":"aGk="}""").resolved()
        // The stored file is overwritten to one byte over 10 MiB, so encoding it must hit the size
        // rejection instead of returning base64.
        filesDir.listFiles()!!.single { it.name.endsWith("-big.txt") }.writeBytes(ByteArray(10 * 1024 * 1024 + 1))
        assertEquals("Eitri.FileServiceError.encode.file.too.large", callBridge(page, "fileEncode", """{"fileName":"big.txt"}""").rejection())
    }

    @Test
    fun openShareAndScreenshotGoThroughTheFileProvider() {
        val page = runningPage()
        callBridge(page, "fileSaveBase64", """{"fileName":"note.txt","base64":"aGVsbG8="}""").resolved()
        // Opening starts a view intent whose data URI comes from the library's file provider.
        // Reading that URI back yields the saved content.
        callBridge(page, "fileOpen", """{"fileName":"note.txt"}""").resolved()
        val open = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("tech.pritafen.eitri.eitri_android.eitri.file.provider", open.data!!.authority)
        assertEquals("hello", player.contentResolver.openInputStream(open.data!!)!!.readBytes().decodeToString())
        callBridge(page, "fileShare", """{"fileName":"note.txt"}""").resolved()
        // Share starts a chooser. The actual send intent sits in its EXTRA_INTENT, and its stream
        // is the same provider URI that open used.
        val shared = shadowOf(player).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(open.data, shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The screenshot is written as a PNG named screenshot_… in the files directory, then
        // shared the same way through a chooser.
        callBridge(page, "takeScreenshotAndShare").resolved()
        val screenshot = shadowOf(player).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", screenshot.type)
        assertTrue(filesDir.list()!!.any { it.startsWith("screenshot_") && it.endsWith(".png") })
    }

    @Test
    fun pickersReturnThePickedFilesForEncoding() {
        val page = runningPage()
        // Posted instead of called, because the reply only comes after the picker's result is
        // delivered below.
        postBridge(page, "filePickerOpen", """{"fileExtension":["pdf","txt"],"allowsMultipleSelection":true}""")
        val picker = awaitStarted(player)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // Each requested extension becomes a MIME type, in the same order: pdf then txt.
        assertEquals(listOf("application/pdf", "text/plain"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val picked = Uri.parse("file:///sdcard/Download/terms.pdf")
        shadowOf(player.contentResolver).registerInputStream(picked, ByteArrayInputStream("terms".toByteArray()))
        // The stream for the picked URI is registered first, so the bridge can read it. The pick
        // comes back as ClipData, the form used when several files may be chosen.
        shadowOf(player).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", picked) })
        val files = awaitReply(page).resolved() as JSONArray
        assertEquals("terms.pdf", files.getJSONObject(0).getString("fileName"))
        assertEquals("PICKER", files.getJSONObject(0).getString("origin"))

        postBridge(page, "fileImagePickerOpen", """{"fileExtension":["png"]}""")
        val imagePicker = awaitStarted(player)
        assertEquals("image/*", imagePicker.type)
        // Cancelling a picker resolves with an empty array instead of rejecting, unlike the
        // camera's cancel below.
        shadowOf(player).receiveResult(imagePicker, Activity.RESULT_CANCELED, null)
        assertEquals(0, (awaitReply(page).resolved() as JSONArray).length())
    }

    @Test
    fun cameraTakesAPictureOnlyWithPermissionAndCapture() {
        val page = runningPage()
        // The camera feature is declared present, so the BLOCKED status and the refusal can come
        // only from the missing permission.
        shadowOf(player.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        assertEquals("BLOCKED", (callBridge(page, "cameraCheckPermission").resolved() as JSONObject).getString("status"))
        assertEquals(
            "CameraService.takePicture.error: permission.status.BLOCKED",
            callBridge(page, "cameraTakePicture", """{"quality":0.8}""").rejection()
        )
        // The system's permission dialog, answered by the user.
        postBridge(page, "cameraRequestPermission")
        // Asking for permission starts the system request activity. The grant is set on the
        // application before the result callback, so any check made while handling the result
        // finds the permission held.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, awaitStarted(player).action)
        shadowOf(player.application).grantPermissions(Manifest.permission.CAMERA)
        player.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("GRANTED", (awaitReply(page).resolved() as JSONObject).getString("status"))

        postBridge(page, "cameraTakePicture", """{"quality":0.8}""")
        val capture = awaitStarted(player)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera is told to write into a file-provider URI. Its last path segment is the
        // file's name in the files directory, which the EXIF step below relies on.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("tech.pritafen.eitri.eitri_android.eitri.file.provider", output.authority)
        // The camera app writes the picture where the intent points.
        player.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(player).receiveResult(capture, Activity.RESULT_OK, null)
        val picture = awaitReply(page).resolved() as JSONObject
        assertEquals("image/jpeg", picture.getString("mimeType"))
        assertTrue(picture.getString("fileName").startsWith("capture_"))

        // A sized picture is turned upright by its EXIF orientation before it is scaled.
        postBridge(page, "cameraTakePicture", """{"width":10,"keepAspectRatio":true}""")
        val sizedCapture = awaitStarted(player)
        val sizedOutput = sizedCapture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        player.contentResolver.openOutputStream(sizedOutput)!!.use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Tagging the saved JPEG as rotated 90° means the bridge has to rotate it before scaling.
        ExifInterface(File(filesDir, sizedOutput.lastPathSegment!!).path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}")
        }.saveAttributes()
        shadowOf(player).receiveResult(sizedCapture, Activity.RESULT_OK, null)
        val sized = awaitReply(page).resolved() as JSONObject
        val sizedBitmap = BitmapFactory.decodeStream(player.contentResolver.openInputStream(sizedOutput))
        // Traced: the 40×20 image rotated 90° is 20×40; scaled to width 10 with its aspect ratio
        // kept, that is 10×20. Scaling before rotating would give a different size.
        assertEquals(listOf(10, 20), listOf(sizedBitmap.width, sizedBitmap.height))
        assertEquals("image/jpeg", sized.getString("mimeType"))

        // Cancelling the capture rejects with the aborted error.
        postBridge(page, "cameraTakePicture", "{}")
        shadowOf(player).receiveResult(awaitStarted(player), Activity.RESULT_CANCELED, null)
        assertEquals("CameraService.takePicture.aborted", awaitReply(page).rejection())
    }
}
