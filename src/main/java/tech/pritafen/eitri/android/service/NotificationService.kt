/*
 * Checks and requests permission to post notifications and to set exact alarms, and shows local
 * notifications either at once or at a later time through AlarmManager. Each push is turned into
 * JSON and handed to LocalPushNotificationReceiver in a broadcast intent. Scheduled pushes are
 * also saved in StorageService under keys that start with SCHEDULED_NOTIFICATIONS_KEY, so they can
 * be listed and cancelled later. Every method reads the current Android UI context from the
 * SuperApp's machine context. The request paths cast that context to EitriAppBasePlayerActivity,
 * so they need the UI context to be that activity.
 */
package tech.pritafen.eitri.android.service

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.receiver.LocalPushNotificationReceiver
import tech.pritafen.eitri.android.service.model.CancelLocalPushInput
import tech.pritafen.eitri.android.service.model.LocalPushInput
import tech.pritafen.eitri.android.service.model.NotificationPermissionOutput
import tech.pritafen.eitri.android.service.model.NotificationPermissionStatus
import tech.pritafen.eitri.android.service.model.NotificationSchedules
import tech.pritafen.eitri.android.service.model.NotificationSchedulingData
import tech.pritafen.eitri.android.service.model.ScheduledNotification
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class NotificationService(val superApp: SuperApp) {
    /**
     * Raw permission name used both for the runtime request and for the rationale check, so both
     * calls name the same permission.
     */
    private val NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS"

    /**
     * Only asks whether notifications are enabled for the app, so it returns GRANTED or DENIED and
     * never BLOCKED.
     */
    fun check(): NotificationPermissionOutput {
        val context = superApp.getEitriMachineContext().getAndroidUIContext()
        return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
        } else {
            NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
        }
    }

    @Throws(Exception::class)
    suspend fun request(): NotificationPermissionOutput {
        // The cast throws ClassCastException when the UI context is some other type; that
        // exception reaches the caller.
        val context = superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
        val notificationPermissions =
            context.requestPermission(listOf(NOTIFICATION_PERMISSION)).invoke()

        // True if any entry in the result map is true. Only one permission is requested, so this
        // is that permission's result, and an empty map counts as not granted.
        val isNotificationGranted = notificationPermissions.containsValue(true)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13. On older versions the
        // request result is ignored and GRANTED is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                isNotificationGranted -> {
                    NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
                }

                // After a denial, no rationale flag is treated as the user having blocked further
                // prompts (BLOCKED). With the flag set, the result is DENIED, meaning asking again
                // can still show the dialog.
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    context,
                    NOTIFICATION_PERMISSION
                ) -> {
                    NotificationPermissionOutput(NotificationPermissionStatus.BLOCKED)
                }

                else -> {
                    NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
                }
            }
        } else {
            NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
        }
    }

    @Throws(Exception::class)
    @SuppressLint("MissingPermission")
    suspend fun sendLocalPush(pushInput: LocalPushInput) {
        // Fails before any intent is built, so nothing is shown or scheduled without notification
        // permission.
        val notificationPermissionStatus = check().status
        if (notificationPermissionStatus != NotificationPermissionStatus.GRANTED) {
            throw Exception("NotificationService.sendLocalPush.notificationPermissionDenied")
        }

        val context: Context = superApp.getEitriMachineContext().getAndroidUIContext()
        createNotificationChannel(context)

        // The push is carried as JSON in the "local_push_input" extra. cancelScheduledNotification
        // builds an intent for the same receiver class.
        val intent = Intent(context, LocalPushNotificationReceiver::class.java).apply {
            putExtra(
                "local_push_input",
                JsonUtils.baseGson.toJson(pushInput)
            )
        }
        // The request code is the hash of the push id, so pushes with the same id share one
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras, and setting a new alarm
        // with that PendingIntent replaces the earlier alarm. FLAG_IMMUTABLE is required on
        // Android 12 and later.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            pushInput.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Immediately send the notification if delay is not set
        if (pushInput.delayInMilliseconds <= 0) {
            // A delay of zero or less skips the schedule permission check, the alarm and storage.
            // The PendingIntent built above goes unused on this path.
            context.sendBroadcast(intent)
            return
        }

        // Checked only for delayed pushes, because only they need exact alarms.
        val localPushPermissionStatus = checkSchedulePermission().status
        if (localPushPermissionStatus != NotificationPermissionStatus.GRANTED) {
            throw Exception("NotificationService.sendLocalPush.localPushSchedulingPermissionDenied")
        }

        // Schedule local push
        val timeToTrigger = pushInput.delayInMilliseconds + System.currentTimeMillis()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later, setExactAndAllowWhileIdle lets the alarm fire during Doze;
            // older versions fall back to setExact.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToTrigger, pendingIntent)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToTrigger, pendingIntent)
        }
        // The stored time is recomputed from a second clock read, so it can differ by a few
        // milliseconds from the alarm time. For example, a delay of 60000 ms saved at time T gives
        // about T + 60000.
        saveScheduledNotificationOnStorage(
            NotificationSchedulingData(
                System.currentTimeMillis() + pushInput.delayInMilliseconds,
                ScheduledNotification(
                    id = pushInput.id,
                    title = pushInput.title,
                    message = pushInput.message,
                    deeplink = pushInput.deeplink,
                ),
            )
        )
    }

    /**
     * On Android 12 and later, both the exact-alarm ability and notification permission must hold.
     * Below that, only notification permission decides. The result is never BLOCKED.
     */
    fun checkSchedulePermission(): NotificationPermissionOutput {
        val notificationPermission = check()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val context = superApp.getEitriMachineContext().getAndroidUIContext()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val scheduleNotificationPermissionIsGranted = alarmManager.canScheduleExactAlarms()

            return if (scheduleNotificationPermissionIsGranted
                && notificationPermission.status == NotificationPermissionStatus.GRANTED
            ) {
                (NotificationPermissionOutput(NotificationPermissionStatus.GRANTED))
            } else {
                (NotificationPermissionOutput(NotificationPermissionStatus.DENIED))
            }
        }
        return if (notificationPermission.status == NotificationPermissionStatus.GRANTED) {
            NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
        } else {
            NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
        }
    }

    @Throws(Exception::class)
    suspend fun requestSchedulePermission(): NotificationPermissionOutput {
        val notificationPermissionStatus = check().status
        // Enum constants are singletons, so this identity comparison acts like !=.
        if (notificationPermissionStatus !== NotificationPermissionStatus.GRANTED) {
            throw Exception("NotificationService.requestSchedulePermission.notificationPermissionDenied")
        }

        val localPushPermission = checkSchedulePermission()
        if (localPushPermission.status == NotificationPermissionStatus.GRANTED) {
            return localPushPermission
        }

        val context = superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
        // Opens the settings screen only when exact alarms are not already allowed, and suspends
        // until the activity resumes the stored continuation.
        val permissionOutput = showAlarmSettingsScreen(context)
        return permissionOutput
    }

    /**
     * This method never resumes the continuation itself. It stores the continuation in
     * requestSchedulePermissionCallback, replacing any earlier one, and the caller stays suspended
     * until the activity resumes it.
     */
    suspend fun showAlarmSettingsScreen(context: EitriAppBasePlayerActivity): NotificationPermissionOutput {
        return suspendCancellableCoroutine { continuation ->
            val intent = Intent()
            intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            // The package URI opens the exact-alarm setting for this app only.
            intent.setData(Uri.parse("package:" + context.packageName))
            context.startActivityForResult(intent, REQUEST_CODE_LOCAL_PUSH)

            // Set callback in the Activity.
            context.requestSchedulePermissionCallback = continuation
        }
    }

    /**
     * Safe to call before every push: creating a channel whose id already exists keeps its
     * importance and only updates its name and description.
     */
    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("default_local_push_channel_id", "Local Channel", importance)
            channel.description = "Channel for local notifications"
            // Register the channel with the system
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns an empty list when StorageService.shared is null or no prefixed keys exist. Keys
     * whose value is missing are skipped.
     */
    suspend fun listScheduleNotifications(): NotificationSchedules {
        val scheduledNotifications: MutableList<NotificationSchedulingData> = mutableListOf()

        val notificationKeys = getScheduleNotificationKeysFromStorage()

        for (notificationKey in notificationKeys) {
            val notification = StorageService.shared?.getItem(notificationKey)

            if (notification != null) {
                val scheduleNotification = JsonUtils.baseGson.fromJson(
                    notification,
                    NotificationSchedulingData::class.java
                )

                scheduledNotifications.add(scheduleNotification)
            }
        }

        return NotificationSchedules(scheduledNotifications)
    }

    /**
     * Alarm matching ignores extras, so this PendingIntent finds the scheduled alarm through the
     * receiver class and the request code, which is the hash of the id.
     */
    suspend fun cancelScheduledNotification(pushInput: CancelLocalPushInput) {
        val context: Context = superApp.getEitriMachineContext().getAndroidUIContext()

        val intent = Intent(context, LocalPushNotificationReceiver::class.java).apply {
            putExtra(
                "local_push_input",
                JsonUtils.baseGson.toJson(pushInput)
            )
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            pushInput.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Does nothing if no alarm is set for this PendingIntent. The storage entry is removed
        // either way.
        alarmManager.cancel(pendingIntent)

        val storageKey = prepareKey(pushInput.id)
        StorageService.shared?.removeItem(storageKey)
    }

    private suspend fun saveScheduledNotificationOnStorage(notificationSchedulingData: NotificationSchedulingData) {
        StorageService.shared?.let {
            val storageKey = prepareKey(notificationSchedulingData.notification.id)
            val storageData = JsonUtils.baseGson.toJson(notificationSchedulingData)
            it.setItem(storageKey, storageData)
        }
    }

    private suspend fun getScheduleNotificationKeysFromStorage(): List<String> {
        // A null StorageService gives an empty array, so listing yields nothing instead of
        // failing.
        val storageKeys = StorageService.shared?.keys() ?: emptyArray()
        // Any key beginning with the prefix counts, including keys written through prepareKey.
        return storageKeys.filter { it.startsWith(SCHEDULED_NOTIFICATIONS_KEY) }
    }

    private fun prepareKey(scheduleNotificationId: String): String {
        // For example, id "abc" becomes "ScheduledNotifications_abc", which the prefix filter in
        // getScheduleNotificationKeysFromStorage matches.
        return "${ SCHEDULED_NOTIFICATIONS_KEY }_${ scheduleNotificationId }"
    }

    companion object {
        /**
         * Request code passed to startActivityForResult when opening the exact-alarm settings
         * screen.
         */
        const val REQUEST_CODE_LOCAL_PUSH = 2025
        const val SCHEDULED_NOTIFICATIONS_KEY = "ScheduledNotifications"
    }
}
