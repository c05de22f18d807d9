/*
 * Takes photos through the system camera app and manages the camera permission. Each entry point
 * casts the current UI context to EitriAppBasePlayerActivity, so that activity must be in front.
 * The suspending methods store their continuation on a field of the activity and then start a
 * system flow, finishing only when the activity resumes it. takePicture checks hardware and
 * permission, shoots into a fresh file URI, then compresses (or resizes and compresses) and saves
 * the result as an EitriFile.
 */
package tech.pritafen.eitri.android.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import java.io.File
import java.util.UUID
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.CameraPermissionResponse
import tech.pritafen.eitri.android.service.model.CameraPermissionStatus
import tech.pritafen.eitri.android.service.model.CameraTakePictureInput
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.utils.FileUtils
import tech.pritafen.eitri.android.internal.ImageUtils
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class CameraService(
    private val superApp: SuperApp,
    private val fileUtils: FileUtils,
    private val imageUtils: ImageUtils
) {
    companion object {
        const val CAMERA_SERVICE_CODE = 3020
        /**
         * Request code for the permission dialog; CAMERA_SERVICE_CODE is the request code for the
         * camera intent.
         */
        const val REQUEST_CAMERA_PERMISSION = 100
        const val CAMERA_PERMISSION = android.Manifest.permission.CAMERA
    }

    fun checkPermission(): CameraPermissionResponse {
        // The cast throws if the UI context is not an EitriAppBasePlayerActivity; the status
        // itself comes from the activity.
        val activity = superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
        return activity.handleCameraPermissionRequest(activity)
    }

    suspend fun requestPermission(): CameraPermissionResponse {
        val activity = superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
        return suspendCancellableCoroutine<CameraPermissionResponse> {cont ->
            activity.cameraPermissionCallback = cont
            ActivityCompat.requestPermissions(
                activity, arrayOf(CAMERA_PERMISSION), REQUEST_CAMERA_PERMISSION
            )
        }
    }

    suspend fun takePicture(input: CameraTakePictureInput): EitriFile {
        val activity = (superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity)
        val packageManager = activity.packageManager

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            throw Exception("CameraService.error.cameraUnavailable")
        }

        // This only checks; takePicture never asks, so callers must run requestPermission first
        // when the status is not GRANTED.
        val permissionResponse = checkPermission()

        if (permissionResponse.status != CameraPermissionStatus.GRANTED) {
            throw Exception("CameraService.takePicture.error: permission.status.${permissionResponse.status}")
        }

        val quality = input.quality ?: 1.0f
        // Null becomes 1.0 and out-of-range values are clamped, e.g. 1.5 becomes 1.0 and -0.2
        // becomes 0.0.
        val finalQuality = quality.coerceIn(0.0f, 1.0f)
        val imageCapturedPath = generateImageCapturedPath()
        // Suspends until the activity resumes takePictureCallback; false ends in the aborted
        // error.
        val didTakePicture = startCameraActivity(activity, imageCapturedPath)

        if (!didTakePicture) {
            throw Exception("CameraService.takePicture.aborted")
        }

        // Either dimension alone selects resizing, e.g. width 800 with null height; only when both
        // are null is the photo just compressed.
        if (input.height == null && input.width == null) {
            val compressedImagePath = imageUtils.compressImage(activity, imageCapturedPath, finalQuality)
            return imageUtils.saveAsEitriFile(activity, imageCapturedPath, compressedImagePath)
        } else {
            val resizeOptions = imageUtils.takePictureInputToResizeOptions(input, imageCapturedPath, activity)
            val resizedImagePath = imageUtils.resize(activity, resizeOptions, imageCapturedPath)
            val finalImagePath = imageUtils.compressImage(resizedImagePath, finalQuality)
            return imageUtils.saveAsEitriFile(activity, imageCapturedPath, finalImagePath)
        }
    }

    private suspend fun startCameraActivity(activity: EitriAppBasePlayerActivity, imageCapturedPath: Uri): Boolean {
        return suspendCancellableCoroutine<Boolean> { cont ->
            activity.takePictureCallback = cont
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // EXTRA_OUTPUT makes the camera app write the full image to this URI instead of
            // returning a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCapturedPath)
            activity.startActivityForResult(intent, CAMERA_SERVICE_CODE)
        }
    }

    private fun generateImageCapturedPath(): Uri {
        val fileName = "capture_${UUID.randomUUID()}.jpg"
        // A missing base dir or URI throws here, before the camera ever opens.
        val baseDir = fileUtils.getBaseDir() ?: throw Exception("Eitri.FileServiceError.failed.to.save")
        val uniqueFileName = fileUtils.generateUniqueFileName(fileName, baseDir, false)
        val tempImageFile = File(baseDir.path, uniqueFileName)
        val tempImageUri = fileUtils.getUriFromFile(tempImageFile, fileName)
            ?: throw Exception("CameraService.error.invalidTargetImageUri")
        return tempImageUri
    }
}
