/*
 * Opens the device calendar app with a new event built from the given input. It checks that the
 * calendar service is available, gets the Android UI context through the SuperApp reference, and
 * starts the intent that the service builds for the event.
 */
package tech.pritafen.eitri.android.internal

import android.content.ActivityNotFoundException
import android.util.Log
import tech.pritafen.eitri.android.service.model.AddCalendarEventInput

class AddCalendarEventAction(
    private val calendarService: CalendarService,
    private val event: AddCalendarEventInput
) {
    suspend fun execute() {
        // Checked before anything else, so an unavailable service throws "calendar.unavailable"
        // and no activity is started.
        if (!calendarService.isAvailable())
            throw Exception("calendar.unavailable")

        try {
            // A null reference means the SuperApp has gone, so this throws instead of starting the
            // activity.
            val instance = calendarService.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
            val context = instance.getEitriMachineContext().getAndroidUIContext()
            context.startActivity(calendarService.createIntent(event))
        } catch (e: ActivityNotFoundException) {
            Log.e("CalendarService", "addEvent.error", e)
            throw e
        }
    }
}
