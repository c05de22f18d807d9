/*
 * Checks how pages leave, stack and come back in the player: app-stack navigation in one loader,
 * native navigation onto replica machines, and recovery or restart after the process dies. Tests
 * build a configured machine from the shared host and run a page on it. The private navigate
 * helper posts a leaving call and waits until the loader has swapped in a new WebView or is
 * finishing. Later assertions read the page that replaced it. Some tests register a main machine
 * in the global instance manager, so the After hook clears that context between tests.
 */
package tech.pritafen.eitri.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.eitri.android.TestHost.application
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.configuredMachine
import tech.pritafen.eitri.android.TestHost.pageStarted
import tech.pritafen.eitri.android.TestHost.player
import tech.pritafen.eitri.android.TestHost.runFullScreen
import tech.pritafen.eitri.android.TestHost.runningPage
import tech.pritafen.eitri.android.TestHost.within
import tech.pritafen.eitri.android.customNavigation.EitriMachineStack
import tech.pritafen.eitri.android.example.ExampleHostActivity
import tech.pritafen.eitri.android.internal.EitriRestarter
import tech.pritafen.eitri.android.internal.InputCache
import tech.pritafen.eitri.android.lifecycle.EitriRestartActivity
import tech.pritafen.eitri.android.models.EitriAppContext
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.android.publicModels.EitriMachineInstanceManager
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity
import tech.pritafen.eitri.android.views.EitriAppLoaderActivity
import tech.pritafen.eitri.android.views.EitriAppLoaderInput
import tech.pritafen.eitri.eitri_android.R

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun JSONObject.resolved(): Any = get("res").also { assertEquals(toString(), "resolvePromise", getString("methodName")) }
    private fun JSONObject.rejection(): Any = get("res").also { assertEquals(toString(), "rejectPromise", getString("methodName")) }
    /**
     * Looks up the loader's current WebView, which navigation replaces, and waits for it to start
     * before it is used.
     */
    private fun currentPage(): WebView = player.findViewById<WebView>(R.id.wv_eitri).also { pageStarted(it) }
    /**
     * Drops the query string, so only the app's base URL is compared.
     */
    private fun loadedUrl() = shadowOf(currentPage()).lastLoadedUrl!!.substringBefore("?")

    /** A page's call that leaves it: the loader shows the next page, or the player closes. */
    private fun navigate(page: WebView, methodName: String, args: String = "{}") {
        TestHost.postBridge(page, methodName, args)
        // Done once the view under wv_eitri is a different object from the page that made the
        // call, or the player is finishing after the last app closed.
        within("next page") { true.takeIf { player.findViewById<WebView>(R.id.wv_eitri) !== page || player.isFinishing } }
    }

    /** The example host app's launcher, where a restart lands. */
    private fun installExampleLauncher() = shadowOf(application.packageManager).apply {
        val launcher = ComponentName(application, ExampleHostActivity::class.java)
        addActivityIfNotPresent(launcher)
        addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    @After
    fun forgetTheHostsMainMachine() {
        // Clears the global main-machine context, so no test sees a machine left by an earlier
        // one.
        EitriMachineInstanceManager.context = null
    }

    @Test
    fun openEitriAppStacksAppsInTheSameLoaderAndCloseGoesBack() {
        val machine = configuredMachine()
        val shop = runningPage(machine)
        // Traced stack: shop, then cart, then profile gives 3 entries. Close pops back to cart.
        // With replace, cart is replaced, leaving shop, shop. With resetStack, only cart remains.
        // Closing that last one finishes the player.
        navigate(shop, "openEitriApp", """{"slug":"cart"}""")
        assertEquals("https://cdn.eitri.tech/apps/cart/2.1.0-beta/index.html", loadedUrl())
        navigate(currentPage(), "openEitriApp", """{"slug":"profile"}""")
        assertEquals(3, machine.superApp.eitriAppStackService.stack.size)
        navigate(currentPage(), "close")
        assertEquals("https://cdn.eitri.tech/apps/cart/2.1.0-beta/index.html", loadedUrl())
        navigate(currentPage(), "openEitriApp", """{"slug":"shop","replace":true}""")
        assertEquals(listOf("shop", "shop"), machine.superApp.eitriAppStackService.stack.map { it.slug })
        navigate(currentPage(), "openEitriApp", """{"slug":"cart","resetStack":true}""")
        assertEquals(listOf("cart"), machine.superApp.eitriAppStackService.stack.map { it.slug })
        navigate(currentPage(), "close")
        assertTrue(player.isFinishing)
    }

    @Test
    fun closeWithResetReopensTheRootAndInvalidOptionsAreRefused() {
        val machine = configuredMachine()
        val shop = runningPage(machine)
        val restoration = """"restorationContext":{"step":2}"""
        // Each bad option mix is called instead of navigated. It rejects, and the page stays where
        // it is.
        assertEquals("Eitri.EitriAppStackErrors.invalidConfigResetAndRestorationContext",
            callBridge(shop, "openEitriApp", """{"slug":"cart","resetStack":true,$restoration}""").rejection())
        assertEquals("Eitri.EitriAppStackErrors.invalidConfigReplaceAndRestorationContext",
            callBridge(shop, "openEitriApp", """{"slug":"cart","replace":true,$restoration}""").rejection())
        // The restoration context is given when cart is opened. After the reset below brings back
        // the root shop, getInitializationInfos returns it, so the step reads 2.
        navigate(shop, "openEitriApp", """{"slug":"cart",$restoration}""")
        navigate(currentPage(), "openEitriApp", """{"slug":"profile"}""")
        assertEquals("Eitri.EitriAppStackErrors.invalidConfigCloseStackAndResetStack",
            callBridge(currentPage(), "close", """{"closeStack":true,"resetStack":true}""").rejection())
        navigate(currentPage(), "close", """{"resetStack":true}""")
        assertEquals("https://cdn.eitri.tech/apps/shop/1.4.0/index.html", loadedUrl())
        assertEquals(listOf("shop"), machine.superApp.eitriAppStackService.stack.map { it.slug })
        assertEquals(2, (callBridge(currentPage(), "getInitializationInfos").resolved() as JSONObject).getInt("step"))
    }

    @Test
    fun notifyBifrostLoadShowsThePageAndReloadLoadsItAgain() {
        val page = runningPage()
        callBridge(page, "notifyBifrostLoad").resolved()
        assertEquals(View.GONE, player.findViewById<View>(R.id.loading_spinner).visibility)
        assertEquals(View.VISIBLE, page.visibility)
        // Moving to about:blank first makes the reload visible: the wait ends only once the URL
        // has changed back.
        page.loadUrl("about:blank")
        callBridge(page, "reloadEitriApp").resolved()
        TestHost.awaitAnyScript(page) { shadowOf(page).lastLoadedUrl != "about:blank" }
        assertEquals("https://cdn.eitri.tech/apps/shop/1.4.0/index.html", shadowOf(page).lastLoadedUrl!!.substringBefore("?"))
    }

    @Test
    fun aReplicaSharesTheSetupAndIsFreedWhenItsPlayerCloses() = runBlocking {
        val machine = configuredMachine()
        val shaken = mutableListOf<String>()
        machine.addOnDeviceShakeListener { shaken.add("shake") }
        machine.bridge.exposeMethod("host", "ping") { "pong" }
        // The replica has its own instance ID but shares the machine's remote configs, exposed
        // bridge methods and shake listeners, as the calls below show.
        val replica = machine.createReplica()
        assertNotEquals(machine.instanceId(), replica.instanceId())
        assertEquals("+55 11 4000-0000", replica.getRemoteConfigs().getString("supportPhone"))
        val page = runningPage(replica)
        assertEquals("pong", callBridge(page, "dynamicMethod", """{"namespace":"host","methodName":"ping"}""").resolved())
        replica.superApp.notifyOnDeviceShake(player)
        assertEquals(listOf("shake"), shaken)
        // Stopping the replica removes it from the context manager.
        replica.stop()
        assertNull(EitriMachineContextManager.getOptionalInstance(replica.instanceId()))
    }

    @Test
    fun nativeNavigationOpensReplicasOnTheStackOnlyFromTheTop() = runBlocking {
        val machine = configuredMachine()
        val stack = EitriMachineStack(machine)
        machine.bridge.exposeNativeNavigationApi(stack)
        val page = runningPage(machine)
        // Opening natively pushes a replica onto the stack and starts a new loader activity. That
        // activity is built from the started intent to check what it loads.
        callBridge(page, "dynamicMethod", """{"namespace":"nativeNavigation","methodName":"open","args":{"slug":"cart"}}""").resolved()
        val replica = stack.peek()
        assertNotEquals(machine.instanceId(), replica.instanceId())
        assertEquals(2, stack.all().size)
        val replicaPlayer = Robolectric.buildActivity(EitriAppLoaderActivity::class.java, shadowOf(player).nextStartedActivity).setup().get()
        assertEquals("https://cdn.eitri.tech/apps/cart/2.1.0-beta/index.html",
            shadowOf(replicaPlayer.findViewById<WebView>(R.id.wv_eitri)).lastLoadedUrl!!.substringBefore("?"))
        // The first page is no longer on top of the native stack.
        assertEquals("notOnTopToOpen",
            callBridge(page, "dynamicMethod", """{"namespace":"nativeNavigation","methodName":"open","args":{"slug":"profile"}}""").rejection())
        // Pops come off last-in-first-out: the replica first, then the main machine.
        assertEquals(replica, stack.pop())
        assertEquals(machine, stack.pop())
    }

    @Test
    fun aLoaderRecreatedAfterTheProcessDiedRecoversItsMachine() {
        val main = configuredMachine()
        val stack = EitriMachineStack(main)
        EitriMachineInstanceManager.start(main, stack)
        runBlocking { main.bridge.exposeNativeNavigationApi(stack) }
        val input = EitriAppLoaderInput(
            bootstrapUrl = "https://cdn.eitri.tech/apps/shop/1.4.0/index.html?api_level=28",
            EITRI_MACHINE_INSTANCE_ID = "machine-before-death",
            eitriAppContext = EitriAppContext("shop", "https://cdn.eitri.tech/apps/shop/1.4.0/index.html", "1.4.0", EitriAppOpenType.RUN)
        )
        // The loader input is cached under the old instance ID. The recreated loader's intent
        // carries only that ID, as after process death.
        InputCache.put(application, "machine-before-death", input)
        val intent = Intent(application, EitriAppLoaderActivity::class.java).putExtra("paramEitriMachineInstanceId", "machine-before-death")
        val recreated = Robolectric.buildActivity(EitriAppLoaderActivity::class.java, intent).setup().get()
        // The cached bootstrap URL is loaded exactly, query string included.
        assertEquals(input.bootstrapUrl, shadowOf(recreated.findViewById<WebView>(R.id.wv_eitri)).lastLoadedUrl)
        // The recovered machine joins the stack under its old ID and keeps the app context from
        // the cached input.
        val recovered = stack.get("machine-before-death")!!
        assertEquals("machine-before-death", recovered.instanceId())
        assertEquals("shop", recovered.superApp.superAppContext?.currentEitriAppContext?.slug)
        // The recovered page is the visible one on the stack, so it can open an app natively.
        val page = recreated.findViewById<WebView>(R.id.wv_eitri).also { pageStarted(it) }
        callBridge(page, "dynamicMethod", """{"namespace":"nativeNavigation","methodName":"open","args":{"slug":"cart"}}""").resolved()
        // Three entries: the main machine, the recovered one and the new replica opened from the
        // recovered page.
        assertEquals(3, stack.all().size)
    }

    @Test
    fun recoveryGivesUpWithoutConfigureAndRestarts() {
        installExampleLauncher()
        // Started with no main machine, so there is nothing to recover the cached ID with.
        EitriMachineInstanceManager.start()
        InputCache.put(application, "lost", EitriAppLoaderInput(
            bootstrapUrl = "https://cdn.eitri.tech/apps/shop/1.4.0/index.html",
            EITRI_MACHINE_INSTANCE_ID = "lost",
            eitriAppContext = EitriAppContext("shop", "https://cdn.eitri.tech/apps/shop/1.4.0/index.html", "1.4.0", EitriAppOpenType.RUN)
        ))
        val intent = Intent(application, EitriAppLoaderActivity::class.java).putExtra("paramEitriMachineInstanceId", "lost")
        val recreated = Robolectric.buildActivity(EitriAppLoaderActivity::class.java, intent).setup().get()
        // Nothing is loaded into the page; instead a process-restart activity is started.
        assertNull(shadowOf(recreated.findViewById<WebView>(R.id.wv_eitri)).lastLoadedUrl)
        // The machine is unknown after the 5 s wait, so the app process is started anew.
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", shadowOf(application).nextStartedActivity.component!!.className)
    }

    @Test
    fun restartGoesThroughTheRestartActivityToTheHostsLauncher() {
        installExampleLauncher()
        // The restart goes first to the library's restart activity. That activity carries the
        // current process ID so it can tell the old process.
        EitriRestarter.restartApp(application)
        val restart = shadowOf(application).nextStartedActivity
        assertEquals(EitriRestartActivity::class.java.name, restart.component!!.className)
        assertEquals(Process.myPid(), restart.getIntExtra("eitri_main_process_pid", -1))
        val restartActivity = Robolectric.buildActivity(EitriRestartActivity::class.java, restart).get()
        val launch = EitriRestartActivity.createRestartIntent(restartActivity)
        assertEquals(ExampleHostActivity::class.java.name, launch.component!!.className)
        // The launch intent targets the host's launcher and clears the task, so the old activity
        // stack does not survive the restart.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
