/*
 * Checks and requests notification permission, posts local notifications at once or as exact
 * alarms, and lists saved schedules. The permission and sending methods get their Context from
 * ContextRegistry, using the key of a weakly held MachineLoader. Once that loader has been
 * collected, the superApp getter throws. sendLocalPush puts the input, as JSON, into a broadcast
 * Intent aimed at LocalPushNotificationReceiver. A delayed send also saves a
 * NotificationSchedulingData record in StorageService, and loadSchedules reads such records back
 * by key prefix. getSchedulingPermission combines notification permission with the ability to set
 * exact alarms.
 */
package tech.pritafen.eitri.android.internal

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import java.lang.ref.WeakReference
import tech.pritafen.eitri.android.receiver.LocalPushNotificationReceiver
import tech.pritafen.eitri.android.service.model.LocalPushInput
import tech.pritafen.eitri.android.service.model.NotificationPermissionOutput
import tech.pritafen.eitri.android.service.model.NotificationPermissionStatus
import tech.pritafen.eitri.android.service.model.NotificationSchedules
import tech.pritafen.eitri.android.service.model.NotificationSchedulingData
import tech.pritafen.eitri.android.service.model.ScheduledNotification
import tech.pritafen.eitri.android.utils.JsonUtils

class NotificationService(
    machineLoader: MachineLoader
) {

    /**
     * Held weakly, so this service does not keep the loader alive. All access goes through the
     * superApp getter, which throws once the reference is cleared.
     */
    private val superAppRef = WeakReference(machineLoader)

    fun checkNotificationPermission(): NotificationPermissionOutput {
        val service = superApp
        val context = ContextRegistry.getOrCreateContext(service.contextKey).get()
        val isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        return if (isEnabled) {
            NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
        } else {
            NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
        }
    }

    suspend fun requestNotificationPermission(): NotificationPermissionOutput {
        val service = superApp
        // The registered context must be an EitriActivity, because the cast throws
        // ClassCastException otherwise.
        val activity = ContextRegistry.getOrCreateContext(service.contextKey).get() as EitriActivity
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission. No prompt is shown there,
        // and only the current enabled state is reported.
        val hasPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermission()
        } else {
            val permission = POST_NOTIFICATIONS
            val checkPermission = activity.requestPermission(listOf(permission))
            // requestPermission returns a function, and calling it yields the result map. Any true
            // entry counts as granted.
            val permissionGranted = checkPermission().any { entry -> entry.value }
            if (permissionGranted) {
                NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
            } else {
                val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, POST_NOTIFICATIONS
                )

                // After a denial, a false rationale flag means the system will not prompt again,
                // so the result is reported as BLOCKED rather than DENIED.
                if (!shouldShowRationale) {
                    NotificationPermissionOutput(NotificationPermissionStatus.BLOCKED)
                } else {
                    NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
                }
            }
        }

        return hasPermission
    }

    suspend fun sendLocalPush(input: LocalPushInput) {
        // Without granted notification permission this throws, and nothing is sent, scheduled or
        // stored.
        if (checkNotificationPermission().status == NotificationPermissionStatus.GRANTED) {
            val service = superApp
            val context = ContextRegistry.getOrCreateContext(service.contextKey).get()
            createDefaultNotificationChannel(context)

            val intent = Intent(context, LocalPushNotificationReceiver::class.java).apply {
                putExtra("local_push_input", JsonUtils.baseGson.toJson(input))
            }

            // The request code is input.id.hashCode(). A later push with the same id (or a
            // colliding hash) matches this PendingIntent, so FLAG_UPDATE_CURRENT replaces its
            // extras and a new alarm replaces the old one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                input.id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // A zero or negative delay broadcasts the intent right away. The pendingIntent goes
            // unused, and no schedule record is saved.
            if (input.delayInMilliseconds <= 0) {
                context.sendBroadcast(intent)
            } else {
                val hasSchedulePermission = getSchedulingPermission().status == NotificationPermissionStatus.GRANTED
                if (hasSchedulePermission) {
                    // schedule
                    val inputTimeInMillis = System.currentTimeMillis() + input.delayInMilliseconds
                    // The trigger time is wall-clock time. For example, a delay of 60000 set at
                    // time T fires at T + 60000, and RTC_WAKEUP wakes the device to deliver it.
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // From API 23, setExactAndAllowWhileIdle lets the alarm fire even in Doze;
                    // older devices fall back to setExact.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, inputTimeInMillis, pendingIntent
                        )
                    } else {
                        alarmManager.setExact(
                            AlarmManager.RTC_WAKEUP, inputTimeInMillis, pendingIntent
                        )
                    }

                    val storage = StorageService.instance
                    // The timestamp is read from a second clock call, so it can be a few
                    // milliseconds later than the alarm's trigger time.
                    val data = NotificationSchedulingData(
                        timestamp = System.currentTimeMillis() + input.delayInMilliseconds,
                        notification = ScheduledNotification(
                            id = input.id,
                            title = input.title,
                            message = input.message,
                            deeplink = input.deeplink
                        )
                    )
                    // If StorageService.instance is null, the alarm is still set but no record is
                    // saved, so loadSchedules will not list it.
                    storage?.setAsync(
                        key = buildScheduledNotificationName(data.notification.id),
                        value = JsonUtils.baseGson.toJson(data)
                    )
                } else {
                    throw Exception("NotificationService.sendLocalPush.localPushSchedulingPermissionDenied")
                }
            }
        } else {
            throw Exception("NotificationService.sendLocalPush.notificationPermissionDenied")
        }
    }

    fun getSchedulingPermission(): NotificationPermissionOutput {
        val notificationPermission = checkNotificationPermission()
        // Only from API 31 does the AlarmManager need to grant exact alarms. Below that,
        // scheduling follows notification permission alone.
        val hasRequiredSDK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        if (hasRequiredSDK) {
            val service = superApp
            val context = ContextRegistry.getOrCreateContext(service.contextKey).get()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val schedulePermission = alarmManager.canScheduleExactAlarms()

            return if (schedulePermission && notificationPermission.status == NotificationPermissionStatus.GRANTED) {
                NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
            } else {
                NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
            }
        } else {
            return if (notificationPermission.status == NotificationPermissionStatus.GRANTED) {
                NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
            } else {
                NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
            }
        }
    }

    suspend fun loadSchedules(): NotificationSchedules {
        val keys = loadScheduleKeys()
        val schedules = arrayListOf<NotificationSchedulingData>()

        // Keys whose stored value is null are skipped. Each other value is parsed from JSON, and
        // malformed JSON makes Gson throw, which aborts the whole load.
        keys.forEach { key ->
            val storage = StorageService.instance
            val scheduleString = storage?.get(key)
            if (scheduleString != null) {
                val schedule =
                    JsonUtils.baseGson.fromJson(scheduleString, NotificationSchedulingData::class.java)
                schedules.add(schedule)
            }
        }
        return NotificationSchedules(schedules = schedules)
    }

    //region HELPERS

    private val superApp get() = superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")

    private suspend fun loadScheduleKeys(): ArrayList<String> {
        // A missing StorageService yields no keys, so loadSchedules returns an empty list.
        val allKeys = StorageService.instance?.getAllKeys() ?: emptyArray()
        val keys = arrayListOf<String>()
        allKeys.forEach { key ->
            if (key.startsWith("ScheduledNotifications")) {
                keys.add(key)
            }
        }
        return keys
    }

    //endregion
}
