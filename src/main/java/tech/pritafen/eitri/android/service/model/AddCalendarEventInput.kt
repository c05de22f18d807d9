/*
 * Carries the details of a calendar event to add; every field is nullable, so any of them may be
 * left out.
 */
package tech.pritafen.eitri.android.service.model

data class AddCalendarEventInput(
    val title: String?,
    val startDate: String?,
    val endDate: String?,
    val allDay: Boolean?,
    val location: String?,
    val notes: String?,
    val recurrenceRule: String?,
    val attendees: List<String>?,
    val availability: String?,
    val accessLevel: String?,
    val url: String?,
)
