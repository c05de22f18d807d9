/*
 * Pairs a required Long with a ScheduledNotification; neither field is nullable or reassignable.
 */
package tech.pritafen.eitri.android.service.model

data class NotificationSchedulingData(
    val nextOccurrence: Long,
    val notification: ScheduledNotification
)
