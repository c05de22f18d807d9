package tech.pritafen.eitri.android.internal

import android.content.Intent
import android.provider.CalendarContract
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.AddCalendarEventInput

/**
 * Adds events through the device's calendar app: the insert intent, filled from the page's input,
 * opens the calendar's own editor. Held weakly, like the other services.
 */
class CalendarService(superApp: SuperApp) {
    val superAppRef = WeakReference(superApp)

    /** True when some installed app handles the calendar insert intent. */
    fun isAvailable(): Boolean {
        val superApp = superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
        val context = superApp.getEitriMachineContext().getAndroidContext()
        return baseIntent().resolveActivity(context.packageManager) != null
    }

    fun createIntent(event: AddCalendarEventInput): Intent {
        val intent = baseIntent()
        event.title?.let { intent.putExtra(CalendarContract.Events.TITLE, it) }
        event.startDate?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate(it)) }
        event.endDate?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDate(it)) }
        event.allDay?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, it) }
        event.location?.let { intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        // The calendar has no link field, so the URL follows the notes in the description.
        listOfNotNull(event.notes, event.url).takeIf { it.isNotEmpty() }?.let {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, it.joinToString("\n"))
        }
        event.recurrenceRule?.let { intent.putExtra(CalendarContract.Events.RRULE, it) }
        event.attendees?.takeIf { it.isNotEmpty() }?.let {
            intent.putExtra(Intent.EXTRA_EMAIL, it.joinToString(","))
        }
        when (event.availability) {
            "busy" -> CalendarContract.Events.AVAILABILITY_BUSY
            "free" -> CalendarContract.Events.AVAILABILITY_FREE
            "tentative" -> CalendarContract.Events.AVAILABILITY_TENTATIVE
            else -> null
        }?.let { intent.putExtra(CalendarContract.Events.AVAILABILITY, it) }
        when (event.accessLevel) {
            "default" -> CalendarContract.Events.ACCESS_DEFAULT
            "confidential" -> CalendarContract.Events.ACCESS_CONFIDENTIAL
            "private" -> CalendarContract.Events.ACCESS_PRIVATE
            "public" -> CalendarContract.Events.ACCESS_PUBLIC
            else -> null
        }?.let { intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, it) }
        return intent
    }

    private fun baseIntent() = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)

    /** ISO 8601 dates, with or without time, milliseconds and offset; a bad date fails the call. */
    private fun parseDate(date: String): Long {
        val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")
        for (pattern in patterns) {
            try {
                val format = SimpleDateFormat(pattern, Locale.ROOT)
                format.isLenient = false
                return format.parse(date)!!.time
            } catch (_: ParseException) {
            }
        }
        throw Exception("calendar.invalid.date")
    }
}
