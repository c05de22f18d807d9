/*
 * Tests web flows that a page starts. webFlowStart makes the SDK start EitriWebFlowActivity for a
 * result from the player, and the page's promise settles only once that result is handed back.
 * startFlow posts the call and keeps its promise id in startPromise. navigate plays main frame
 * navigations through the flow WebView's client. finish delivers the activity's result to the
 * player and waits for the reply to that promise. WebFlowService's persistentStorage and
 * canCallDisableDataPersistence are static, so they carry across tests; startFlow and the
 * persistence test set them themselves.
 */
package tech.pritafen.eitri.android

import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tech.pritafen.eitri.android.TestHost.awaitReply
import tech.pritafen.eitri.android.TestHost.awaitStarted
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.player
import tech.pritafen.eitri.android.TestHost.postBridge
import tech.pritafen.eitri.android.TestHost.runningPage
import tech.pritafen.eitri.android.service.WebFlowJSBridge
import tech.pritafen.eitri.android.service.WebFlowService
import tech.pritafen.eitri.android.views.EitriWebFlowActivity

@RunWith(RobolectricTestRunner::class)
class WebFlowTest {
    private fun JSONObject.resolved(): Any = get("res").also { assertEquals(toString(), "resolvePromise", getString("methodName")) }
    private fun JSONObject.rejection(): Any = get("res").also { assertEquals(toString(), "rejectPromise", getString("methodName")) }
    /**
     * This is a fragment without braces, so each test wraps it and may add fields. The limit of 3
     * is what four navigations exceed in flowErrors.
     */
    private val flow = """"startUrl":"https://login.partner.example/start","allowedDomains":["login.partner.example"],"stopPattern":"/done","maxNavigationLimit":3"""

    /** The WebView engine navigating the flow's page in its main frame. */
    private fun navigate(activity: EitriWebFlowActivity, url: String) {
        val webView = activity.webView!!
        // Each request reports main frame, no redirect and a gesture, so it is handled as a user
        // navigation of the flow's page.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    /** Starts a flow from the page and gives Android's web flow activity for it. */
    private fun startFlow(page: android.webkit.WebView, args: String, persistentStorage: Boolean = true): Pair<android.content.Intent, EitriWebFlowActivity> {
        // The static flags are set before each start because they outlive earlier tests and calls.
        WebFlowService.persistentStorage = persistentStorage
        WebFlowService.canCallDisableDataPersistence = true
        startPromise = postBridge(page, "webFlowStart", args)
        val intent = awaitStarted(player)
        return intent to Robolectric.buildActivity(EitriWebFlowActivity::class.java, intent).setup().get()
    }

    /**
     * This holds the promise id of the last webFlowStart. finish waits for that id, not for the
     * last posted call, because webFlowInjectJs calls can come in between.
     */
    private var startPromise = ""

    /** The flow activity's result, handed back to the player as Android does. */
    private fun finish(intent: android.content.Intent, activity: EitriWebFlowActivity): JSONObject {
        assertTrue(activity.isFinishing)
        shadowOf(player).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        // The page is the WebView of the last started player, whose reply script carries the start
        // promise.
        return awaitReply(TestHost.webViewOf(TestHost.lastPlayerController), startPromise)
    }

    @Test
    fun aFlowRecordsItsNavigationUntilTheStopPattern() {
        val page = runningPage()
        // bridgeName and bridgeChannel name the object exposed in the flow's WebView. The test
        // expects that object's messages on the page as user-login events carrying the raw message
        // as data.
        val (intent, activity) = startFlow(page, "{$flow,\"bridgeName\":\"partner\",\"bridgeChannel\":\"login\"}")
        assertEquals("https://login.partner.example/start", shadowOf(activity.webView!!).lastLoadedUrl)
        // The flow's page talks to the eitri-app through its bridge object.
        (shadowOf(activity.webView!!).getJavascriptInterface("partner") as WebFlowJSBridge).postMessage("""{"step":"consent"}""")
        val event = JSONObject(TestHost.eventData(TestHost.awaitAnyScript(page) { it.contains("notify(\"user-login\"") }))
        assertEquals("partner", event.getString("bridgeName"))
        assertEquals("""{"step":"consent"}""", event.getString("data"))
        // The injected code is evaluated in the flow's WebView, not in the page.
        callBridge(page, "webFlowInjectJs", """{"code":"document.title"}""").resolved()
        assertTrue(TestHost.scriptsOf(activity.webView!!).any { it.contains("document.title") })
        navigate(activity, "https://login.partner.example/consent")
        // This URL matches the stopPattern /done and ends the flow after two navigations, within
        // the limit of 3.
        navigate(activity, "https://login.partner.example/done?code=42")
        val output = finish(intent, activity).resolved() as JSONObject
        val urls = output.getJSONArray("recordedNavigation").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("url") } }
        // recordedNavigation lists the newest URL first and includes the start URL.
        assertEquals(listOf("https://login.partner.example/done?code=42", "https://login.partner.example/consent", "https://login.partner.example/start"), urls)
    }

    @Test
    fun flowErrors() {
        val page = runningPage()
        // A start URL outside allowedDomains is refused at once, with the URL in the message. No
        // activity starts, so callBridge can wait for the reply.
        assertEquals("WebFlowService.url.not.allowed: https://elsewhere.example/",
            callBridge(page, "webFlowStart", """{"startUrl":"https://elsewhere.example/","allowedDomains":["login.partner.example"]}""").rejection())

        val (limited, limitedActivity) = startFlow(page, "{$flow}")
        // This makes four navigations, step0 to step3, against a limit of 3, and the flow ends in
        // a rejection.
        repeat(4) { navigate(limitedActivity, "https://login.partner.example/step$it") }
        assertEquals("WebFlowService.navigationLimit.exceeded", finish(limited, limitedActivity).rejection())

        val (cancelled, cancelledActivity) = startFlow(page, "{$flow}")
        // The code passed to finishErrorFlow becomes the rejection text.
        cancelledActivity.finishErrorFlow("WebFlowService.user.aborted")
        assertEquals("WebFlowService.user.aborted", finish(cancelled, cancelledActivity).rejection())

        // A flow that ends well but hands back no output is an unknown error, not a crash.
        val (silent, _) = startFlow(page, "{$flow}")
        // RESULT_OK comes with an empty intent and the activity is never finished, so the result
        // is delivered directly.
        shadowOf(player).receiveResult(silent, android.app.Activity.RESULT_OK, android.content.Intent())
        assertEquals("WebFlowService.unknown.error", awaitReply(TestHost.webViewOf(TestHost.lastPlayerController), startPromise).rejection())
    }

    @Test
    fun dataPersistenceCanBeTurnedOffOnlyBeforeAFlow() {
        val page = runningPage()
        WebFlowService.persistentStorage = true
        WebFlowService.canCallDisableDataPersistence = true
        // Turning persistence off is allowed here because canCallDisableDataPersistence was set
        // just above.
        callBridge(page, "webFlowDisableDataPersistence").resolved()
        assertEquals(false, WebFlowService.persistentStorage)
        startFlow(page, "{$flow}", persistentStorage = false)
        // That flow's WebView keeps its data in a folder of its own.
        val suffix = ReflectionHelpers.getStaticField<String>(Class.forName("android.webkit.WebViewFactory"), "sDataDirectorySuffix")
        assertTrue(suffix, suffix.startsWith("disableDataPersistence_"))
        // Even with persistentStorage back to true, the call is refused after a flow has started.
        WebFlowService.persistentStorage = true
        assertEquals("WebFlowService.webflow.disableDataPersistence.not.available", callBridge(page, "webFlowDisableDataPersistence").rejection())
    }
}
