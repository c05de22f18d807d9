/*
 * Processes a captured picture stored at a content Uri. It decodes the picture upright using its
 * EXIF orientation, works out a target size from the requested width and height, scales it or
 * JPEG-compresses it, and then writes the bytes back to the Uri and describes them as an
 * EitriFile. loadBitmapWithRotation is the shared base of resolveTargetSize, compressImageFromUri
 * and ImageUtils.resize, so each of those decodes the full image again. The ImageUtils class only
 * forwards to the top-level functions, and errors surface as exceptions whose messages are keys.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import kotlin.math.roundToInt
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import tech.pritafen.eitri.android.service.model.CameraTakePictureInput
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.FileOriginEnum

internal fun resolveTargetSize(
    input: CameraTakePictureInput,
    uri: Uri,
    host: Activity
): ResizeOptions {
    // The whole image is decoded only to get its upright ratio; for example, 4000x3000 with
    // ROTATE_90 becomes 3000x4000, a ratio of 0.75.
    val bitmap = loadBitmapWithRotation(host, uri)
    val originalRatio = bitmap.width.toDouble() / bitmap.height.toDouble()

    val keepAspectRatio = input.keepAspectRatio ?: false
    val widthIn = input.width
    val heightIn = input.height

    if (widthIn != null && heightIn != null) {
        val ratioIn = widthIn / heightIn
        // The ratios are compared for exact floating-point equality, so a requested size whose
        // ratio differs only by rounding still throws when keepAspectRatio is set.
        if (keepAspectRatio && originalRatio != ratioIn) {
            throw IllegalArgumentException("ImageUtils.error.cantKeepAspectRatioWithSpecifiedResolution")
        }
        return ResizeOptions(widthIn, heightIn)
    } else if (widthIn != null && heightIn == null) {
        return if (keepAspectRatio) {
            val targetHeight = widthIn / originalRatio
            ResizeOptions(widthIn, targetHeight)
        } else throw IllegalArgumentException("ImageUtils.error.missingResolutionAxisWithout'keepAspectRatio'")
    } else if (widthIn == null && heightIn != null) {
        return if (keepAspectRatio) {
            // With only a height, the width is height * ratio, so 2000 at 0.75 gives a width of
            // 1500.
            val targetWidth = heightIn * originalRatio
            ResizeOptions(targetWidth, heightIn)
        } else throw IllegalArgumentException("ImageUtils.error.missingResolutionAxisWithout'keepAspectRatio'")
    } else {
        // Both are null - can't determine a resize target
        throw Error("ImageUtils.error.cantKeepAspectRatioWithSpecifiedResolution")
    }
}

internal fun saveImageBytes(
    host: Activity,
    uri: Uri,
    imageBytes: ByteArray,
): EitriFile {
    // A null stream throws, and use closes the stream even if the write fails.
    val outputStream = host.contentResolver.openOutputStream(uri)
        ?: throw Exception("failed.to.save.image")
    outputStream.use { stream ->
        stream.write(imageBytes)
    }
    val path = uri.path ?: throw Exception("illegalContext.takeImageUriPath.not.found")
    val fullName = File(path).name
    // Keeps the file name after its first '-', so "abc-photo-1.jpg" becomes "photo-1.jpg", and a
    // name with no '-' ends up empty.
    val name = fullName.split('-').drop(1).joinToString("-")
    // The name fills both of the first two arguments, the size is the byte count, and the type is
    // always "image/jpeg".
    return EitriFile(
        name,
        name,
        imageBytes.size,
        "image/jpeg",
        FileOriginEnum.IO,
        false
    )
}

/**
 * Compress image bytes directly based on desired quality (0.0..1.0).
 */
internal fun compressBytes(imageBytes: ByteArray, quality: Float): ByteArray {
    try {
        val options = BitmapFactory.Options()
        options.inMutable = true

        // Bytes that cannot be decoded give a null bitmap, and calling compress on it throws
        // inside the try, so the error is rewrapped below.
        val bitmap = BitmapFactory.decodeByteArray(
            /* data = */ imageBytes,
            /* offset = */ 0,
            /* length = */ imageBytes.size,
            /* opts = */ options
        )
        val outputStream = ByteArrayOutputStream()
        // works only if format supports "lossy"
        bitmap.compress(
            /* format = */ Bitmap.CompressFormat.JPEG,
            /* quality = */ (quality * 100).toInt(),
            /* stream = */ outputStream
        )
        return outputStream.toByteArray()
    } catch (e: Exception) {
        throw Exception("CameraService.error.compressFileBySize: $e")
    }
}

/**
 * Compress image from Uri based on desired quality (0.0..1.0).
 * Reads directly from Uri without intermediate ByteArray loading.
 * Uses BitmapFactory decoding with rotation handling.
 */
internal fun compressImageFromUri(
    host: Activity,
    uri: Uri,
    quality: Float,
): ByteArray {
    try {
        val bitmap = loadBitmapWithRotation(host, uri)

        val outputStream = ByteArrayOutputStream()
        bitmap.compress(
            /* format = */ Bitmap.CompressFormat.JPEG,
            /* quality = */ (quality * 100).toInt(),
            /* stream = */ outputStream
        )
        return outputStream.toByteArray()
    } catch (e: FileNotFoundException) {
        throw Exception("CameraSerivce.error.captureFailed")
    } catch (e: Exception) {
        throw Exception("CameraService.error.compressFileBySize: $e")
    }
}

/**
 * Loads a bitmap from a Uri with automatic rotation handling.
 */
internal fun loadBitmapWithRotation(
    context: Context,
    uri: Uri,
): Bitmap {
    // Decode the bitmap from the Uri
    var bitmap = context.contentResolver.openInputStream(uri).use { inputStream ->
        if (inputStream == null) {
            // A null stream is reported as FileNotFoundException, which compressImageFromUri maps
            // to its capture-failed error.
            throw FileNotFoundException("ImageUtils.error.readingBitmapInputStream")
        }

        // decodeStream returns null for data it cannot decode, and the elvis below turns that into
        // FileNotFoundException.
        BitmapFactory.decodeStream(inputStream)
    } ?: throw FileNotFoundException("ImageUtils.error.readingBitmapInputStream")

    // Read EXIF orientation and apply rotation/flip if needed
    val exifStream = context.contentResolver.openInputStream(uri)
    if (exifStream != null) {
        val exif = ExifInterface(exifStream)
        exifStream.close()

        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        val matrix = Matrix()

        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.postScale(1f, -1f)
            }
            // TRANSPOSE and TRANSVERSE are built as a 90° or 270° rotation followed by a
            // horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
            }
        }

        // Apply transformation if needed
        if (!matrix.isIdentity) {
            // The filter flag set to true smooths the pixels when they are transformed.
            val rotatedBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
            // createBitmap may hand back the same bitmap, so the reference is replaced only when a
            // new one was made.
            if (rotatedBitmap != bitmap) {
                bitmap = rotatedBitmap
            }
        }
    }

    return bitmap
}

/** The steps that CameraService runs on a captured picture, over the functions above. */
class ImageUtils {
    /**
     * The overloads read either from the Uri, decoding it upright first, or from bytes already in
     * memory.
     */
    fun compressImage(activity: Activity, uri: Uri, quality: Float): ByteArray =
        compressImageFromUri(activity, uri, quality)

    fun compressImage(imageBytes: ByteArray, quality: Float): ByteArray = compressBytes(imageBytes, quality)

    fun saveAsEitriFile(activity: Activity, uri: Uri, imageBytes: ByteArray): EitriFile =
        saveImageBytes(activity, uri, imageBytes)

    fun takePictureInputToResizeOptions(input: CameraTakePictureInput, uri: Uri, activity: Activity): ResizeOptions =
        resolveTargetSize(input, uri, activity)

    /** The picture turned upright by its EXIF orientation and scaled to the given size, as JPEG. */
    fun resize(activity: Activity, options: ResizeOptions, uri: Uri): ByteArray {
        val bitmap = loadBitmapWithRotation(activity, uri)
        // Scales to both target sides without keeping the ratio, rounding each one, so 1333.33
        // becomes 1333.
        val scaled = Bitmap.createScaledBitmap(bitmap, options.width.roundToInt(), options.height.roundToInt(), true)
        val outputStream = ByteArrayOutputStream()
        // Encodes at full JPEG quality, and any size reduction is left to the compressImage
        // overloads.
        scaled.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        return outputStream.toByteArray()
    }
}
