/*
 * Captures a photo into a new file URI, then rewrites that file with compressed JPEG bytes,
 * resizing first when a width or height is requested. takePicture resolves the activity through
 * ContextProviderHolder by the loader's instanceId. It then checks for a camera and the CAMERA
 * permission, and runs the capture on the main thread. createTargetUri supplies the destination
 * before capture.
 */
package tech.pritafen.eitri.android.internal

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import tech.pritafen.eitri.android.service.model.CameraPermissionResponse
import tech.pritafen.eitri.android.service.model.CameraPermissionStatus
import tech.pritafen.eitri.android.service.model.CameraTakePictureInput

internal class CameraPictureTaker(
  machineLoader: MachineLoader,
  private val fileService: FileStore,
  imageUtils: ImageUtils
) {
  /**
   * Held weakly so the loader can be collected, after which takePicture throws
   * "SuperApp.instance.disposed".
   */
  private val activityRef = WeakReference(machineLoader)

  suspend fun takePicture(input: CameraTakePictureInput): Uri {
    val loader = activityRef.get() ?: throw Exception("SuperApp.instance.disposed")
    // The capture step casts this context to ActivityHolder, which throws if it is not one.
    val activity = ContextProviderHolder.getOrCreateContext(loader.instanceId).get()

    if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      throw Exception("CameraService.error.cameraUnavailable")
    }

    val activityDefault = ContextProviderHolder.getOrCreateContext(
      (activityRef.get() ?: throw Exception("SuperApp.instance.disposed")).instanceId,
    ).get()

    val isGranted =
      ContextCompat.checkSelfPermission(activityDefault, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    // GRANTED when held, DENIED when a rationale should still be shown, otherwise BLOCKED; only
    // GRANTED continues, the others become the thrown message.
    val permission = when {
      isGranted -> {
        CameraPermissionResponse(status = CameraPermissionStatus.GRANTED)
      }
      ActivityCompat.shouldShowRequestPermissionRationale(
        activityDefault, Manifest.permission.CAMERA
      ) -> {
        CameraPermissionResponse(status = CameraPermissionStatus.DENIED)
      }
      else -> {
        CameraPermissionResponse(status = CameraPermissionStatus.BLOCKED)
      }
    }
    if (permission.status != CameraPermissionStatus.GRANTED) {
      throw Exception(
        "CameraService.takePicture.error: permission.status.${permission.status}"
      )
    }

    // A missing quality means 1.0 and values are clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes
    // 0.0.
    val quality = (input.quality ?: 1.0f).coerceIn(0f, 1f)
    val targetUri = createTargetUri()

    // Launch the camera on the main thread and wait for the capture result
    val success =
      withContext(Dispatchers.Main) {
        (activity as ActivityHolder).captureImage(targetUri) == true
      }

    // Any captureImage result other than true counts as an aborted capture.
    if (!success) {
      throw Exception("CameraService.takePicture.aborted")
    }

    // Resize only when a width or height is requested
    return if (input.height != null || input.width != null) {
      // Fractional target dimensions are truncated by toInt before scaling.
      val targetSize = ImageUtils.resolveTargetSize(input, targetUri, activity)

      val originalBitmap = ImageUtils.loadBitmapWithRotation(activity, targetUri)

      // Resize bitmap
      val resizedBitmap =
        Bitmap.createScaledBitmap(
          originalBitmap,
          targetSize.width.toInt(),
          targetSize.height.toInt(),
          true
        )

      // Compress the resized bitmap to bytes
      val baos = ByteArrayOutputStream()
      // Encoded at full quality here so the caller's quality is applied only once, in
      // compressBytes.
      resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
      val bytes =
        ImageUtils.compressBytes(
          baos.toByteArray(),
          quality
        )

      // Save bytes to the target URI
      ImageUtils.saveImageBytes(activity, targetUri, bytes)
    } else {
      // Skip resizing and compress only
      val compressed = ImageUtils.compressImageFromUri(activity, targetUri, quality)
      // Both branches overwrite the captured file, and the URI saveImageBytes returns is the
      // result of takePicture.
      ImageUtils.saveImageBytes(activity, targetUri, compressed)
    }
  }

  /**
   * A random name is made unique within the Eitri files directory; a missing directory or URI
   * throws.
   */
  fun createTargetUri(): Uri {
    val filename = "capture_${UUID.randomUUID()}.jpg"

    val filesDir = fileService.getEitriFilesDir()
      ?: throw Exception("Eitri.FileServiceError.failed.to.save")
    val file = File(filesDir.path, fileService.resolveUniqueFileName(filename, filesDir, false))

    return fileService.getFileUri(file, filename)
      ?: throw Exception("CameraService.error.invalidTargetImageUri")
  }

}
