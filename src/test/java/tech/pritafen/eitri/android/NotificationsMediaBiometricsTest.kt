/*
 * Tests the SDK's notification, media session and biometric bridge methods end to end under
 * Robolectric. Each test starts a page with runningPage, sends bridge messages through callBridge
 * or postBridge, and reads the reply script the page is handed. Between calls the tests switch
 * platform state through shadows: notification enablement, exact alarm permission and biometric
 * availability. That way one method is checked on both sides of a permission. Robolectric only
 * records service starts and scheduled alarms, so the tests deliver the service's start intents
 * and send the alarm's pending intent by hand.
 */
package tech.pritafen.eitri.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import android.support.v4.media.session.MediaSessionCompat
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import android.support.v4.media.session.PlaybackStateCompat
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBiometricManager
import tech.pritafen.eitri.android.TestHost.application
import tech.pritafen.eitri.android.TestHost.awaitAnyScript
import tech.pritafen.eitri.android.TestHost.awaitReply
import tech.pritafen.eitri.android.TestHost.awaitStarted
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.configuredMachine
import tech.pritafen.eitri.android.TestHost.player
import tech.pritafen.eitri.android.TestHost.postBridge
import tech.pritafen.eitri.android.TestHost.runningPage
import tech.pritafen.eitri.android.TestHost.within
import tech.pritafen.eitri.android.service.MediaPlaybackService
import tech.pritafen.eitri.android.service.open.OpenBiometricAuthenticateInput
import tech.pritafen.eitri.android.service.open.OpenBiometricService
import tech.pritafen.eitri.android.service.model.BiometricPromptInfo

@RunWith(RobolectricTestRunner::class)
class NotificationsMediaBiometricsTest {
    /**
     * Asserts that the reply went through resolvePromise and returns its res field, with the whole
     * reply as the failure message. rejection below does the same for rejectPromise.
     */
    private fun JSONObject.resolved(): Any = get("res").also { assertEquals(toString(), "resolvePromise", getString("methodName")) }
    private fun JSONObject.rejection(): Any = get("res").also { assertEquals(toString(), "rejectPromise", getString("methodName")) }
    /**
     * These are getters, so the shadow is looked up on each access instead of being captured once.
     */
    private val notifications get() = shadowOf(application.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(application.getSystemService(AlarmManager::class.java))
    /**
     * A delayInMilliseconds of 0 takes the immediate path. The 60000 in delayedPush goes through
     * alarm scheduling, which is why the second test expects a trigger time beyond now plus 50 000
     * ms.
     */
    private val push = """{"id":"p1","title":"Order shipped","message":"On its way","deeplink":"shopapp://orders/9","delayInMilliseconds":0}"""
    private val delayedPush = """{"id":"p2","title":"Sale","message":"Starts now","deeplink":"shopapp://sale","delayInMilliseconds":60000}"""

    /** Runs the main thread until the notification is posted, for 20 s at most. */
    private fun awaitNotification(): android.app.Notification =
        within("notification was posted") { notifications.allNotifications.takeIf { it.isNotEmpty() } }.single()

    @Test
    fun localPushIsPostedNowOnlyWithPermission() {
        // The denied state is checked first, so the notification found later can only come from
        // the granted state.
        val page = runningPage()
        notifications.setNotificationsEnabled(false)
        assertEquals("DENIED", (callBridge(page, "notificationCheckPermission").resolved() as JSONObject).getString("status"))
        assertEquals("NotificationService.sendLocalPush.notificationPermissionDenied", callBridge(page, "notificationSendLocalPush", push).rejection())
        notifications.setNotificationsEnabled(true)
        // The enabled flag and the runtime permission are both set before the request is made.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("GRANTED", (callBridge(page, "notificationRequestPermission").resolved() as JSONObject).getString("status"))
        callBridge(page, "notificationSendLocalPush", push).resolved()
        // single fails if more than one notification was posted, so this also catches a duplicate
        // post.
        val notification = awaitNotification()
        assertEquals("default_local_push_channel_id", notification.channelId)
        assertEquals("Order shipped", notification.extras.getString("android.title"))
        // The deeplink is carried as the data of the intent saved in the notification's content
        // pending intent.
        assertEquals("shopapp://orders/9", shadowOf(notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun delayedPushIsScheduledListedFiredAndCancelled() {
        val page = runningPage()
        // This is a static shadow setting. With it off, both the schedule check and a delayed send
        // are refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals("DENIED", (callBridge(page, "notificationCheckSchedulePermission").resolved() as JSONObject).getString("status"))
        assertEquals("NotificationService.sendLocalPush.localPushSchedulingPermissionDenied", callBridge(page, "notificationSendLocalPush", delayedPush).rejection())
        // postBridge is used here because the reply comes only after the settings activity returns
        // a result. callBridge would wait for that reply before the result could be delivered.
        postBridge(page, "notificationRequestSchedulePermission")
        val settings = awaitStarted(player)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        // Permission is switched on before the result is delivered, and the reply the page then
        // gets reports GRANTED.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(player).receiveResult(settings, android.app.Activity.RESULT_OK, null)
        assertEquals("GRANTED", (awaitReply(page).resolved() as JSONObject).getString("status"))

        // A scheduled push resolves with an empty object.
        assertEquals("{}", callBridge(page, "notificationSendLocalPush", delayedPush).resolved().toString())
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The push asks for 60 000 ms; the 10 000 ms margin allows for time spent by the test
        // itself.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50_000)
        // It fires even while the device dozes.
        assertTrue(alarm.isAllowWhileIdle)
        // Index 0 holds p2 because it is the only schedule at this point.
        val schedules = (callBridge(page, "notificationListLocalSchedules").resolved() as JSONObject).getJSONArray("schedules")
        assertEquals("p2", schedules.getJSONObject(0).getJSONObject("notification").getString("id"))

        // The alarm goes off: the receiver posts the push and forgets its schedule.
        alarm.operation!!.send()
        assertEquals("Sale", awaitNotification().extras.getString("android.title"))
        // The schedule is polled for up to 10 s, since its removal need not have happened when the
        // notification appeared.
        within("fired push left the schedules", seconds = 10) {
            true.takeIf { (callBridge(page, "notificationListLocalSchedules").resolved() as JSONObject).getJSONArray("schedules").length() == 0 }
        }

        // A new id, p3, lets its alarm be told apart. isP3 reads each alarm's local_push_input
        // extra, a JSON string that holds the id.
        callBridge(page, "notificationSendLocalPush", delayedPush.replace("p2", "p3")).resolved()
        val isP3 = { alarm: ShadowAlarmManager.ScheduledAlarm -> shadowOf(alarm.operation).savedIntent.getStringExtra("local_push_input")!!.contains("\"p3\"") }
        assertTrue(alarms.scheduledAlarms.any(isP3))
        // The alarm and the listed schedule are checked separately after the cancel.
        assertEquals("{}", callBridge(page, "notificationCancelLocalSchedule", """{"id":"p3"}""").resolved().toString())
        assertTrue(alarms.scheduledAlarms.none(isP3))
        assertEquals(0, (callBridge(page, "notificationListLocalSchedules").resolved() as JSONObject).getJSONArray("schedules").length())
    }

    @Test
    fun mediaSessionRunsTheForegroundServiceAndReportsExternalControls() {
        // Each bridge call that drives the service leaves a start intent in nextStartedService.
        // The test delivers each one itself with an increasing start id: 1, 2, 3, 4.
        val page = runningPage()
        callBridge(page, "mediaSessionStart", """{"track":"Song","artist":"Band"}""").resolved()
        val start = shadowOf(application).nextStartedService
        val service = Robolectric.buildService(MediaPlaybackService::class.java, start).create().startCommand(0, 1)
        assertEquals("Song", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))

        // The platform hands the session's transport commands to the callback the service gave it.
        val session = service.get().mediaSession!!
        // mImpl and getCallback are MediaSessionCompat internals, reached by reflection. Calling
        // this callback stands for the platform delivering a transport command.
        val sessionCallback = ReflectionHelpers.callInstanceMethod<MediaSessionCompat.Callback>(
            ReflectionHelpers.getField<Any>(session, "mImpl"), "getCallback"
        )

        // The page's own command is not echoed back to it.
        callBridge(page, "mediaSessionPlay").resolved()
        service.withIntent(shadowOf(application).nextStartedService).startCommand(0, 2)
        sessionCallback.onPlay()
        // Idling runs any posted work first, so the following check for an absent script is
        // meaningful.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TestHost.scriptsOf(page).none { it.contains("onMediaSessionPlay") })
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.controller.playbackState.state)

        // A pause from the notification or a headset is.
        service.withIntent(Intent(application, MediaPlaybackService::class.java).setAction("tech.pritafen.eitri.android.action.PAUSE")).startCommand(0, 3)
        // The PAUSE action intent plays the notification or headset button, and the callback
        // follows as the platform would call it. The event reaches the page through the main
        // looper, hence awaitAnyScript.
        sessionCallback.onPause()
        awaitAnyScript(page) { it.contains("notify(\"onMediaSessionPause\"") }

        callBridge(page, "mediaSessionStop").resolved()
        service.withIntent(shadowOf(application).nextStartedService).startCommand(0, 4)
        // The stop command, delivered as a start intent, ends with the service stopping itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun biometricsForPagesAndForHostMethods() {
        val machine = configuredMachine()
        // The host method stores the service it was given, so the test can call authenticate on it
        // again after the machine stops.
        lateinit var hostBiometrics: OpenBiometricService
        // The page reaches host.unlock through dynamicMethod, and the map returned here becomes
        // the resolved object. runCatching turns authenticate's failure into its message, giving
        // an error entry instead of a thrown call.
        machine.bridge.exposeMethod("host", "unlock") { params ->
            hostBiometrics = params.openServices.biometricService
            mapOf(
                "status" to params.openServices.biometricService.checkStatus().status.name,
                "error" to runCatching {
                    params.openServices.biometricService.authenticate(OpenBiometricAuthenticateInput(promptInfo = BiometricPromptInfo(null, null, null)))
                }.exceptionOrNull()?.message
            )
        }
        val page = runningPage(machine)
        val biometrics = Shadow.extract<ShadowBiometricManager>(application.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        // Only "not AVAILABLE" is asserted, so whichever status the disabled state maps to is
        // accepted.
        assertNotEquals("AVAILABLE", (callBridge(page, "biometricsCheckStatus").resolved() as JSONObject).getString("status"))
        biometrics.setCanAuthenticate(true)
        assertEquals("AVAILABLE", (callBridge(page, "biometricsCheckStatus").resolved() as JSONObject).getString("status"))
        // An empty promptInfo is refused before any prompt is shown. The host call with all-null
        // fields gets the same error.
        assertEquals("BiometricsServiceError.promptInputRequired", callBridge(page, "biometricsAuthenticate", """{"android":{"promptInfo":{}}}""").rejection())
        val host = callBridge(page, "dynamicMethod", """{"namespace":"host","methodName":"unlock"}""").resolved() as JSONObject
        assertEquals("AVAILABLE", host.getString("status"))
        assertEquals("BiometricsServiceError.promptInputRequired", host.getString("error"))

        // Once the player is gone there is no screen for the host's prompt, and the call says so.
        val promptInfo = BiometricPromptInfo("Pay", "Confirm", "Cancel")
        runBlocking { machine.stop() }
        // withTimeoutOrNull makes a hanging authenticate give null, which fails the assertion
        // instead of blocking the test.
        val refused = runBlocking {
            withTimeoutOrNull(5_000) { runCatching { hostBiometrics.authenticate(OpenBiometricAuthenticateInput(promptInfo = promptInfo)) }.exceptionOrNull()?.message }
        }
        assertEquals("android.ui.context.not.found", refused)
    }
}
