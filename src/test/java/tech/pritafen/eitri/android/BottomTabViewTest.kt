/*
 * Runs the bottom tab view as a host would, under Robolectric, and checks what reaches the pages
 * and the host's tab bar. Each test starts the tab view from the main scope, builds the activity
 * from the intent it started, and finds the tab pages by walking the window's view tree for
 * WebViews. RecordingTabUI acts as the host's tab bar: it logs each request as a string, and its
 * delegate lets a test tap tabs as the user would. Some tests first rewrite the cached environment
 * config, either to force a refetch or to make one tab fail.
 */
package tech.pritafen.eitri.android

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Button
import org.json.JSONArray
import org.json.JSONObject
import tech.pritafen.eitri.android.internal.CustomBottomTabUI
import tech.pritafen.eitri.android.publicModels.BottomTabSimulation
import tech.pritafen.eitri.android.publicModels.EitriTabViewItemCustomFragment
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.eitri_android.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.eitri.android.TestHost.application
import tech.pritafen.eitri.android.TestHost.awaitAnyScript
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.configuredMachine
import tech.pritafen.eitri.android.TestHost.pageStarted
import tech.pritafen.eitri.android.TestHost.within
import tech.pritafen.eitri.android.customNavigation.EitriBottomTabView
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.customNavigation.EitriMachineStack
import tech.pritafen.eitri.android.customNavigation.EitriTabViewDelegate
import tech.pritafen.eitri.android.models.ChangeCurrentTabOptions
import tech.pritafen.eitri.android.service.model.BottomBarUpdateTabBadgeInput
import tech.pritafen.eitri.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.publicModels.TabViewInput
import tech.pritafen.eitri.android.publicModels.TabViewItem
import tech.pritafen.eitri.android.publicModels.TabViewItemCustomAction
import tech.pritafen.eitri.android.publicModels.TabViewLayout
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

/** The host's tab bar: a plain view that records what the pages ask of it. */
class RecordingTabUI : EitriCustomAbstractTabUI() {
    /**
     * A log of what the tab view asked of the tab bar. Tests check it only for membership, never
     * for order.
     */
    val calls = mutableListOf<String>()
    /**
     * A bare FrameLayout, because the tests need a view but nothing drawn in it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)
    override fun changeVisibility(show: Boolean) { calls += "visible=$show" }
    override fun scrollDirectionChanged(directionChangeInfos: ScrollDirectionChangedModel) { calls += "scroll" }
    /**
     * Set only when the tab view hands over its delegate, which also logs "delegate". Reading it
     * before that throws.
     */
    lateinit var delegate: EitriTabViewDelegate
    override fun receiveDelegate(delegate: EitriTabViewDelegate) { calls += "delegate"; this.delegate = delegate }
    /**
     * When true, changeCurrentTab throws before logging, so the page's bridge call is rejected and
     * the tab view undoes the change.
     */
    var refuseTabChange = false
    override fun changeCurrentTab(changeCurrentTabOptions: ChangeCurrentTabOptions) {
        if (refuseTabChange) throw IllegalStateException("refused")
        calls += "tab=${changeCurrentTabOptions.index}"
    }
    /**
     * Logs, for example, "badge1=3" for index 1 with content "3".
     */
    override fun updateTabBadge(updateTabBadgeInput: BottomBarUpdateTabBadgeInput) { calls += "badge${updateTabBadgeInput.index}=${updateTabBadgeInput.content}" }
}

@RunWith(RobolectricTestRunner::class)
class BottomTabViewTest {
    /**
     * One tab per slug, all with the shared application. With no slugs the item list is empty,
     * which runRefusesAnEmptyListAndTooManyTabs relies on.
     */
    private fun tabs(tabUI: EitriCustomAbstractTabUI, vararg slugs: String) = TabViewInput(
        TabViewLayout(tabUI),
        slugs.map { TabViewItem(runInput = RunInput(application, slug = it)) }.toTypedArray(),
    )

    /** Runs the tab view as the host does, from its main-thread scope (the WebView warm-up needs that thread), and shows the activity it starts. */
    private fun started(run: suspend () -> Unit): EitriBottomTabViewActivity {
        // Launched, not awaited: run may suspend in the main scope while the test picks up the
        // started activity's intent from the shadow application.
        MainScope().launch { run() }
        val intent = within("started tab view") { shadowOf(application).nextStartedActivity }
        // setup() drives the activity through its lifecycle so that its views and tab pages exist.
        return Robolectric.buildActivity(EitriBottomTabViewActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first in child order, so firstOrNull() gives the first WebView in layout order.
     */
    private fun webViewsIn(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViewsIn(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun runShowsEachTabsAppAndThePagesReachTheHostsTabBar() {
        val main = configuredMachine()
        val tabView = EitriBottomTabView(main, EitriMachineStack(main))
        val tabUI = RecordingTabUI()
        var actionRuns = 0
        // A third item with a custom action is added to the two app tabs, which is why three
        // machines and three tabs are expected.
        val input = tabs(tabUI, "shop", "cart").let {
            it.copy(tabViewItemList = it.tabViewItemList + TabViewItem(customAction = TabViewItemCustomAction(application) { actionRuns++ }))
        }
        val activity = started { tabView.run(input) }

        val page = within("tab page") { webViewsIn(activity.window.decorView).firstOrNull() }
        pageStarted(page)
        assertSame(activity, tabView.getMainView())
        assertEquals(3, tabView.eitriMachineList.size)
        assertSame(tabView.eitriMachineList[0], tabView.getCurrentEitriMachine())

        // Tab 0 is selected and the state counts all three items, the custom action included.
        val state = callBridge(page, "bottomBarGetState").getJSONObject("res")
        assertEquals(state.toString(), 0, state.getInt("selectedIndex"))
        assertEquals(state.toString(), 3, state.getJSONArray("tabs").length())
        assertEquals("resolvePromise", callBridge(page, "bottomBarHide").getString("methodName"))
        assertEquals("resolvePromise", callBridge(page, "bottomBarUpdateTabBadge", """{"index":1,"content":"3"}""").getString("methodName"))
        assertEquals("resolvePromise", callBridge(page, "scrollDirectionChanged", """{"direction":"down"}""").getString("methodName"))
        assertEquals("resolvePromise", callBridge(page, "bottomBarChangeTab", """{"index":1}""").getString("methodName"))
        // The scroll event reaches the tab UI later than the other calls, so the test waits for it
        // before checking the whole log.
        within("scroll reaching the tab UI") { tabUI.calls.takeIf { "scroll" in it } }
        assertTrue(tabUI.calls.toString(), tabUI.calls.containsAll(listOf("delegate", "visible=false", "badge1=3", "tab=1")))
        // After bottomBarChangeTab to index 1, both the activity and the current machine follow
        // tab 1.
        assertEquals(1, activity.getSelectedTabIdx())
        assertSame(tabView.eitriMachineList[1], tabView.getCurrentEitriMachine())
        // Leaving tab 0 sends its page onLostUserFocus.
        awaitAnyScript(page) { "onLostUserFocus" in it }

        // The host's tab UI reports the user's taps: a custom action runs and the tab stays.
        assertEquals(false, tabUI.delegate.reportSelectedItem(2))
        // reportSelectedItem(2) returned false because the item is a custom action: the action ran
        // once and the selection did not move.
        assertEquals(1, actionRuns)
        // Back on the first tab its page resumes; a second tap on it is reported as such.
        assertEquals(true, tabUI.delegate.reportSelectedItem(0))
        awaitAnyScript(page) { "onResume" in it }
        // Selecting the already selected tab still returns true, but the page gets
        // onUserTappedActiveTab instead of onResume.
        assertEquals(true, tabUI.delegate.reportSelectedItem(0))
        awaitAnyScript(page) { "onUserTappedActiveTab" in it }
        // A change that the host's tab UI refuses is undone.
        tabUI.refuseTabChange = true
        // Tab 0 is selected at this point, so the refused move to 1 must leave the index at 0.
        val refused = callBridge(page, "bottomBarChangeTab", """{"index":1}""")
        assertEquals(refused.toString(), "rejectPromise", refused.getString("methodName"))
        assertEquals(0, activity.getSelectedTabIdx())
        // A second run on the same instance fails, whatever the input is.
        assertEquals("EitriBottomTabView.already.initialized", failure(tabView, tabs(RecordingTabUI(), "shop")))
    }

    /**
     * Returns the failure message, or an empty string when run succeeds.
     */
    private fun failure(tabView: EitriBottomTabView, input: TabViewInput) =
        runCatching { runBlocking { tabView.run(input) } }.exceptionOrNull()?.message.orEmpty()

    @Test
    fun aPageOutsideTheTabViewCannotUseTheBottomBar() {
        // This page does not run inside a tab view, so the bridge answers with the
        // methodBeingUsedOutsideOfBottomBar error in res.
        val hidden = callBridge(TestHost.runningPage(), "bottomBarHide")
        assertTrue(hidden.toString(), hidden.getString("res").contains("methodBeingUsedOutsideOfBottomBar"))
    }

    @Test
    fun runRefusesAnEmptyListAndTooManyTabs() {
        val main = configuredMachine()
        val tabView = EitriBottomTabView(main, EitriMachineStack(main))
        assertEquals("EitriBottomTabView.empty.runInputList", failure(tabView, tabs(RecordingTabUI())))
        // Six tabs go over the limit. Only part of the message is checked.
        assertTrue(failure(tabView, tabs(RecordingTabUI(), "shop", "cart", "shop", "cart", "shop", "cart")).contains("max.items.exceeded"))
    }

    /** The environment's config as the device has cached it, with the apps changed since. */
    private fun cacheConfig(main: EitriMachine, change: (JSONArray) -> Unit) {
        // Fetches a fresh config and turns it into org.json form through Gson, so that its apps
        // array can be edited.
        val config = JSONObject(JsonUtils.baseGson.toJson(runBlocking { main.superApp.getEnvironmentConfig(forceRefresh = true) }))
        change(config.getJSONArray("apps"))
        // The test needs the cache service to exist and fails at once when it does not.
        val cache = main.superApp.cacheService!!
        // A first read marks the entry as seen, so it isn't refreshed on this start.
        runBlocking { cache.getItem("envConf-example-env"); cache.setItem("envConf-example-env", config.toString()) }
    }

    /**
     * Throws NoSuchElementException when no app has the slug.
     */
    private fun JSONArray.app(slug: String) = (0 until length()).map { getJSONObject(it) }.first { it.getString("slug") == slug }

    @Test
    fun aTabSlugTheCachedConfigLacksIsFetchedAgainAndRuns() {
        val main = configuredMachine()
        // The cart is dropped from the cached apps, so the tab view must fetch the config again to
        // find it. Two pages appearing shows that it did.
        cacheConfig(main) { apps -> apps.remove((0 until apps.length()).first { apps.getJSONObject(it).getString("slug") == "cart" }) }
        val activity = started { EitriBottomTabView(main, EitriMachineStack(main)).run(tabs(RecordingTabUI(), "shop", "cart")) }
        within("both tabs' pages") { webViewsIn(activity.window.decorView).takeIf { it.size == 2 } }
    }

    @Test
    fun aFailedTabShowsTheHostsErrorScreenAndItsRetryRunsTheApp() {
        val main = configuredMachine()
        // The device's config gives the cart a broken address.
        cacheConfig(main) { it.app("cart").put("url", "cdn.eitri.tech/broken").remove("splitTest") }
        // The error screen is a single button with the retry id, and clicking it calls the retry
        // function.
        main.setCustomErrorScreenGeneratorFunction { _, root, retryFn, _ -> Button(root.context).apply { id = R.id.retry_button; setOnClickListener { retryFn() } } }
        val home = HomeTab()
        // The cart, which fails, comes first; the shop and a fragment tab follow it.
        val input = tabs(RecordingTabUI(), "cart", "shop").let { it.copy(tabViewItemList = it.tabViewItemList + TabViewItem(fragment = home)) }
        val activity = started { EitriBottomTabView(main, EitriMachineStack(main)).run(input) }
        val retry = within("error screen") { activity.findViewById<Button>(R.id.retry_button) }
        // Only the shop's WebView exists while the cart shows the error screen.
        assertEquals(1, within("shop's page") { webViewsIn(activity.window.decorView).takeIf { it.isNotEmpty() } }.size)
        // The tabs after the failed one are set up all the same.
        assertSame(activity, home.delegate)
        // A fresh fetch replaces the broken cached address before the retry.
        runBlocking { main.superApp.getEnvironmentConfig(forceRefresh = true) }

        // The retry adds the cart's WebView as the second page and removes the error screen.
        retry.performClick()
        within("cart's page") { webViewsIn(activity.window.decorView).takeIf { it.size == 2 } }
        assertEquals(null, activity.findViewById<Button>(R.id.retry_button))
    }

    /**
     * Records its resumes and active-tab taps, so a test can read the latest event.
     */
    class HomeTab : EitriTabViewItemCustomFragment() {
        val events = mutableListOf<String>()
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)
        override fun onResume() { super.onResume(); events += "resume" }
        override fun onUserTappedActiveTab() { events += "tapped" }
    }

    @Test
    fun aCustomFragmentTabGetsTheTabViewAndItsEvents() {
        val main = configuredMachine()
        val tabUI = RecordingTabUI()
        val home = HomeTab()
        val input = tabs(tabUI, "shop").let { it.copy(tabViewItemList = it.tabViewItemList + TabViewItem(fragment = home)) }
        val activity = started { EitriBottomTabView(main, EitriMachineStack(main)).run(input) }
        val page = within("shop's page") { webViewsIn(activity.window.decorView).firstOrNull() }
        // The fragment's view is attached although its tab is not the selected one.
        assertTrue(home.view!!.isAttachedToWindow)

        // Cleared so that last() reflects only the taps below.
        home.events.clear()
        assertEquals(true, tabUI.delegate.reportSelectedItem(1))
        assertEquals("resume", home.events.last())
        assertEquals(true, tabUI.delegate.reportSelectedItem(1))
        assertEquals("tapped", home.events.last())
        // The fragment moves the tab view back to the shop, whose page sees the change.
        assertEquals(true, home.delegate!!.reportSelectedItem(0))
        pageStarted(page)
        assertEquals(0, callBridge(page, "bottomBarGetState").getJSONObject("res").getInt("selectedIndex"))
    }

    @Test
    fun aWorkspaceWithABottomTabSimulationRunsAsTabs() {
        // Without a provider the built-in tab bar shows one title per app.
        val main = configuredMachine()
        // A plain activity that only serves as the RunInput's host.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val builtIn = started { main.run(RunInput(host, workspaceId = "ws-tabs")) }
        // The cart's page is told apart by its last loaded URL.
        val cartPage = within("cart's page") { webViewsIn(builtIn.window.decorView).firstOrNull { "/cart/" in shadowOf(it).lastLoadedUrl.orEmpty() } }
        // The built-in bar shows each title as the simulation gives it, so "Shop" and "cart"
        // differ in case.
        assertEquals(listOf("Shop", "cart"), (builtIn.customTabUI as CustomBottomTabUI).tabTitles)
        pageStarted(cartPage)
        // The initialization infos that the cart's page receives carry the coupon "TABS".
        assertEquals("TABS", callBridge(cartPage, "getInitializationInfos").getJSONObject("res").getString("coupon"))

        // With one, the host's tab bar is built from the simulation's apps and layout.
        val other = configuredMachine()
        var asked: BottomTabSimulation? = null
        val hostUI = RecordingTabUI()
        // The provider keeps the simulation it receives and returns the host's tab bar.
        other.setBottomTabSimulationViewProvider { asked = it; hostUI }
        val hosted = started { other.run(RunInput(host, workspaceId = "ws-tabs")) }
        assertSame(hostUI, within("host's tab bar") { hosted.customTabUI })
        // The layout and the apps, in order, come from the workspace's simulation.
        assertEquals("host", asked!!.layout!!.getString("style"))
        assertEquals(listOf("shop", "cart"), asked!!.eitriApps.map { it.slug })
    }
}
