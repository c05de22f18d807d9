/*
 * Wraps one status value declared as var, so it can be reassigned after construction.
 */
package tech.pritafen.eitri.android.service.model

data class NotificationPermissionOutput(
    var status: NotificationPermissionStatus
)
