/*
 * Tests how EitriMachine turns a RunInput into a running app. Each test configures a machine, runs
 * it by slug or workspace id, and checks the URL the player's WebView loaded. That URL carries
 * api_level and hl and, for some apps, envKey. A machine holds one running app at a time, so tests
 * that run again call stop first, and a run while one is active is refused. Other tests cover
 * frame mode, stop listeners, the back command and remote configs.
 */
package tech.pritafen.eitri.android

import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.eitri.android.TestHost.application
import tech.pritafen.eitri.android.TestHost.configuredMachine
import tech.pritafen.eitri.android.TestHost.pageStarted
import tech.pritafen.eitri.android.TestHost.runFullScreen
import tech.pritafen.eitri.android.TestHost.webViewOf
import tech.pritafen.eitri.android.publicModels.ConfigureInput
import tech.pritafen.eitri.android.publicModels.RunInput

@RunWith(RobolectricTestRunner::class)
class RunTest {
    /**
     * This is the expected URL for the shop app, also reached through the alias "store" and
     * through runInFrame.
     */
    private val shopUrl = "https://cdn.eitri.tech/apps/shop/1.4.0/index.html?api_level=28&hl=en-US"

    @Test
    fun runBySlugLoadsTheAppUrlWithTheBridge() {
        val player = runFullScreen(configuredMachine(), slug = "shop")
        val webView = webViewOf(player)
        assertEquals(shopUrl, shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("EitriAndroidBridge"))
    }

    @Test
    fun slugAliasSplitTestDevelopmentAppsAndForcedLanguage() {
        // One machine is reused, so each further run is preceded by stop.
        val machine = configuredMachine()
        assertEquals(shopUrl, shadowOf(webViewOf(runFullScreen(machine, slug = "store"))).lastLoadedUrl)
        runBlocking { machine.stop() }
        assertEquals(
            "https://cdn.eitri.tech/apps/cart/2.1.0-beta/index.html?api_level=28&hl=en-US",
            shadowOf(webViewOf(runFullScreen(machine, slug = "cart"))).lastLoadedUrl
        )
        runBlocking { machine.stop() }
        // forceLanguage takes effect on the next run, turning hl from en-US into pt-BR in the URL.
        machine.forceLanguage("pt-BR")
        assertEquals(
            "https://cdn.eitri.tech/apps/profile/0.3.0/index.html?api_level=28&hl=pt-BR&envKey=example-env",
            shadowOf(webViewOf(runFullScreen(machine, slug = "profile"))).lastLoadedUrl
        )
    }

    @Test
    fun runByWorkspaceIdLoadsTheWorkspaceUrl() {
        val player = runFullScreen(configuredMachine(), workspaceId = "ws-shop-42")
        assertEquals(
            "https://workspace.eitri.tech/ws-shop-42/index.html?api_level=28&hl=en-US&envKey=example-env",
            shadowOf(webViewOf(player)).lastLoadedUrl
        )
        // The share's cid carries the balancer cookie, whose value ends in Base64 padding.
        assertTrue(CookieManager.getInstance().getCookie("workspace.eitri.tech").orEmpty().contains("AWSALB=c3RpY2t5=="))
    }

    @Test
    fun unknownSlugAndSecondRunAreRefused() = runBlocking {
        val machine = configuredMachine()
        // The unknown slug fails before any player starts, so the shop run that follows is not
        // refused as already running.
        val unknown = runCatching { machine.run(RunInput(application, slug = "nope")) }.exceptionOrNull()
        assertEquals("invalid.mini-app.url", unknown?.message)
        runFullScreen(machine, slug = "shop")
        // A refusal leaves the first app running, so a third run is refused too.
        repeat(2) {
            val refused = runCatching { machine.run(RunInput(application, slug = "cart")) }.exceptionOrNull()
            assertEquals("EitriRunError.isAlreadyRunning", refused?.message)
        }
    }

    @Test
    fun anEnvironmentThatValidatesBundleIdsRefusesOtherHosts() = runBlocking {
        // The machine is configured with locked-env instead of the test key. The same slug that
        // runs elsewhere is then refused with the message used for an unknown slug.
        val machine = EitriMachine()
        machine.configure(ConfigureInput(context = application, version = "1.0.0", environmentKey = "locked-env"))
        val error = runCatching { machine.run(RunInput(application, slug = "shop")) }.exceptionOrNull()
        assertEquals("invalid.mini-app.url", error?.message)
    }

    @Test
    fun runInFrameReturnsAFragmentThatLoadsTheApp() {
        val machine = configuredMachine()
        // setup takes the host activity through its lifecycle, so a fragment can be committed to
        // it.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val output = runBlocking { machine.runInFrame(RunInput(host, slug = "shop")) }
        // commitNow attaches the fragment at once. The idle then runs posted main thread work
        // before the loaded URL is read.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, output.fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shopUrl, shadowOf(output.fragment.requireView().findViewById<android.webkit.WebView>(tech.pritafen.eitri.eitri_android.R.id.wv_eitri)).lastLoadedUrl)
    }

    @Test
    fun stopClosesThePlayerAndCallsTheStopListeners() {
        val machine = configuredMachine()
        val stopped = mutableListOf<String>()
        // The listener receives the machine's instance id, which is what the assertions compare.
        machine.addOnStopListener { stopped.add(it) }
        val player = runFullScreen(machine, slug = "shop")
        runBlocking { machine.stop() }
        assertTrue(player.get().isFinishing)
        assertEquals(listOf(machine.instanceId()), stopped)
        // Android then destroys the player; stop has already freed it, so the listeners are not called again.
        player.destroy()
        assertEquals(listOf(machine.instanceId()), stopped)
        // The machine can run again once stopped.
        runFullScreen(machine, slug = "shop")
    }

    @Test
    fun sendBackCommandAndNavigationBackEvaluateTheBackScript() {
        val machine = configuredMachine()
        val webView = webViewOf(runFullScreen(machine, slug = "shop"))
        // The page has to be started first, which hands its WebView to the bridge.
        pageStarted(webView)
        machine.sendBackCommand()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.EITRI.navigation.back()"))
        // The marker script sits between the two back commands, so the second check cannot pass on
        // the first back script.
        webView.evaluateJavascript("marker", null)
        machine.currentEitriApp.sendNavigationBack()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.EITRI.navigation.back()"))
    }

    @Test
    fun getRemoteConfigsReturnsTheEnvironmentConfig() = runBlocking {
        // The expected values come from the remote config of the environment configuredMachine
        // uses.
        val configs = configuredMachine().getRemoteConfigs()
        assertEquals("+55 11 4000-0000", configs.getString("supportPhone"))
        assertTrue(configs.getJSONObject("featureFlags").getBoolean("newCheckout"))
    }
}
