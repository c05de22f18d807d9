/*
 * Wraps a camera permission status in a response object.
 */
package tech.pritafen.eitri.android.service.model

data class CameraPermissionResponse(
    val status: CameraPermissionStatus
)
