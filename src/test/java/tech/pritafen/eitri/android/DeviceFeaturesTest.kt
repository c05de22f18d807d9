/*
 * Robolectric tests of bridge methods that reach device and system features from a running page.
 * Most calls resolve, and the test then inspects one of three things: the intent the player
 * activity started, the system UI flags of its window, or a shadowed service. Handlers for
 * deeplinks and calendar inserts are registered in the shadow package manager partway through a
 * test. Each of those features is therefore seen first as unavailable and then as available.
 * Contact picking is asynchronous: the request is posted, the started pick intent is answered with
 * a result, and only then is the reply awaited.
 */
package tech.pritafen.eitri.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Vibrator
import android.provider.CalendarContract
import android.provider.Settings
import android.view.View
import com.google.android.play.core.review.testing.FakeReviewManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.configuredMachine
import tech.pritafen.eitri.android.TestHost.player
import tech.pritafen.eitri.android.TestHost.runningPage

@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesTest {
    /**
     * Same reply unwrapping as in the other bridge tests: res is returned after the reply kind is
     * checked.
     */
    private fun JSONObject.resolved(): Any = get("res").also { assertEquals(toString(), "resolvePromise", getString("methodName")) }
    private fun JSONObject.rejection(): Any = get("res").also { assertEquals(toString(), "rejectPromise", getString("methodName")) }
    /**
     * Takes the next intent the player started. Each call consumes one, so calls must follow the
     * order in which activities were started.
     */
    private fun nextStarted(): Intent = shadowOf(player).nextStartedActivity

    /** Some installed app handles the intent, as the package manager reports it. */
    private fun installHandlerFor(intent: Intent) {
        // Registers both a resolve entry for the intent and the activity component, so lookups by
        // intent and by component both find the handler.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.handler"; name = "Handler" } }
        shadowOf(player.packageManager).addResolveInfoForIntent(intent, info)
        shadowOf(player.packageManager).addActivityIfNotPresent(ComponentName("com.handler", "Handler"))
    }

    @Test
    fun shareLinkAndTextOpenTheSendChooser() {
        val page = runningPage()
        callBridge(page, "shareLink", """{"url":"https://shop.example/p/1"}""").resolved()
        // Sharing goes through a chooser: the started intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        val link = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, link.action)
        assertEquals("https://shop.example/p/1", link.getStringExtra(Intent.EXTRA_TEXT))
        callBridge(page, "shareText", """{"text":"hello"}""").resolved()
        assertEquals("hello", nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun clipboardKeepsTheText() {
        val page = runningPage()
        // An empty clipboard answers with no text.
        val empty = callBridge(page, "clipboardGetText")
        assertEquals("resolvePromise", empty.getString("methodName"))
        // isNull is true both for a missing res and for JSONObject.NULL.
        assertTrue(empty.toString(), empty.isNull("res"))
        callBridge(page, "clipboardSetText", """{"text":"copied"}""").resolved()
        assertEquals("copied", callBridge(page, "clipboardGetText").resolved())
    }

    @Test
    fun deeplinksOpenOnlyWhenSomeAppHandlesThem() {
        val page = runningPage()
        val link = """{"url":"shopapp://orders/9"}"""
        // With no app registered for the scheme, the check resolves false and opening rejects
        // instead of starting an activity.
        assertEquals(false, callBridge(page, "canOpenDeeplink", link).resolved())
        assertEquals("cannot.open", callBridge(page, "openDeeplink", link).rejection())
        installHandlerFor(Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://orders/9")))
        assertEquals(true, callBridge(page, "canOpenDeeplink", link).resolved())
        callBridge(page, "openDeeplink", link).resolved()
        // Once a handler is registered, the started intent carries the deeplink as its data.
        assertEquals(Uri.parse("shopapp://orders/9"), nextStarted().data)
    }

    @Test
    fun openBrowserTakesHttpsOnlyAndSettingsOpenThisApp() {
        val page = runningPage()
        callBridge(page, "openBrowser", """{"url":"https://eitri.tech/help","inApp":false}""").resolved()
        // With inApp false the link opens as an external ACTION_VIEW. With inApp true a Custom
        // Tabs intent starts, and it carries the session extra.
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
        callBridge(page, "openBrowser", """{"url":"https://eitri.tech/help","inApp":true}""").resolved()
        assertTrue(nextStarted().hasExtra("android.support.customtabs.extra.SESSION"))
        // A plain http url rejects with required.https.
        assertEquals("required.https", callBridge(page, "openBrowser", """{"url":"http://eitri.tech/help","inApp":false}""").rejection())
        callBridge(page, "systemOpenAppSettings").resolved()
        val settings = nextStarted()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen opens this app's details page, addressed by a package: URI.
        assertEquals("package:${player.packageName}", settings.data.toString())
    }

    @Test
    fun keyboardFocusAndBars() {
        val page = runningPage()
        callBridge(page, "keyboardDismiss").resolved()
        callBridge(page, "uiFocusElement", """{"querySelector":"#name"}""").resolved()
        // Focus is done by running script in the page with the selector inserted, not by focusing
        // a native view.
        assertTrue(TestHost.scriptsOf(page).any { it.contains("document.querySelector(\"#name\")?.focus()") })
        callBridge(page, "setStatusBarTextBlack").resolved()
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, player.window.decorView.systemUiVisibility)
        callBridge(page, "setNavigationBarIconsBlack").resolved()
        // The flags read back show that each bar call sets the whole value. After the navigation
        // call only the navigation flag is left, and the two white calls bring it back to 0.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, player.window.decorView.systemUiVisibility)
        callBridge(page, "setStatusBarTextWhite").resolved()
        callBridge(page, "setNavigationBarIconsWhite").resolved()
        assertEquals(0, player.window.decorView.systemUiVisibility)
    }

    @Test
    fun hapticFeedbackVibrates() {
        val page = runningPage()
        callBridge(page, "hapticFeedbackVibration").resolved()
        // isVibrating is read from the shadow of the player's Vibrator service.
        assertTrue(shadowOf(player.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun calendarAddsEventsThroughTheCalendarApp() {
        val page = runningPage()
        val event = """{"title":"Delivery","startDate":"2026-12-20T10:00:00Z","endDate":"2026-12-20T11:00:00Z","location":"Home","notes":"Ring twice"}"""
        // Calendar availability depends on an app that handles ACTION_INSERT on the events URI.
        // Without one, adding an event rejects with calendar.unavailable.
        assertEquals(false, callBridge(page, "calendarIsAvailable").resolved())
        assertEquals("calendar.unavailable", callBridge(page, "calendarAddEvent", event).rejection())
        installHandlerFor(Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI))
        assertEquals(true, callBridge(page, "calendarIsAvailable").resolved())
        callBridge(page, "calendarAddEvent", event).resolved()
        val insert = nextStarted()
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("Delivery", insert.getStringExtra(CalendarContract.Events.TITLE))
        // startDate is given as UTC ISO text and arrives as epoch milliseconds in the begin-time
        // extra.
        assertEquals(1797760800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals("Home", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
    }

    @Test
    fun pickContactReadsThePickedContact() {
        // Installs a fake contacts provider under the contacts authority, so the picked data URI
        // can be queried.
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, "com.android.contacts")
        val page = runningPage()
        // Picking several contacts is reported as unsupported, and the multi-pick call rejects.
        assertEquals(false, callBridge(page, "isMultiplePickContactsSupported").resolved())
        assertEquals("contacts.pick.multiple.unsupported", callBridge(page, "pickContactsBasic").rejection())
        // The call is posted rather than awaited, because its reply only comes after the pick
        // activity returns a result.
        TestHost.postBridge(page, "pickContactBasic")
        val pick = TestHost.awaitStarted(player)
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Returning RESULT_OK with a data-row URI lets the bridge read the name and phones through
        // the fake provider.
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        val contact = TestHost.awaitReply(page).resolved() as JSONObject
        assertEquals("Ana Lima", contact.getString("displayName"))
        assertEquals("mobile", contact.getJSONArray("phones").getJSONObject(0).getString("type"))
        assertEquals("+55 11 99999-0000", contact.getJSONArray("phones").getJSONObject(0).getString("raw"))
    }

    @Test
    fun appStoreRequestReviewRunsThePlayReviewFlow() {
        val machine = configuredMachine()
        val page = runningPage(machine)
        // The review manager factory is replaced with the fake from the Play Core testing library.
        // The test only needs the review call to resolve.
        machine.superApp.superAppService.appReviewService.createReviewManager = { FakeReviewManager(it) }
        callBridge(page, "appStoreRequestReview").resolved()
    }
}
