/*
 * Defines three status constants; their ordinals follow the declared order: GRANTED, DENIED,
 * BLOCKED.
 */
package tech.pritafen.eitri.android.service.model

enum class NotificationPermissionStatus {
    GRANTED,
    DENIED,
    BLOCKED
}
