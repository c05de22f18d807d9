/*
 * Camera permission states: granted, denied or blocked.
 */
package tech.pritafen.eitri.android.service.model

enum class CameraPermissionStatus {
    GRANTED, DENIED, BLOCKED
}
