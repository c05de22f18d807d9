/*
 * Wraps a read-only list of scheduling entries as one value; the list may be empty.
 */
package tech.pritafen.eitri.android.service.model

data class NotificationSchedules(
    val schedules: List<NotificationSchedulingData>
)
