/*
 * Holds an id, title, message and deeplink for one scheduled notification.
 */
package tech.pritafen.eitri.android.service.model

data class ScheduledNotification(
    val id: String,
    val title: String,
    val message: String,
    val deeplink: String
)
