package tech.pritafen.eitri.android

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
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
    val calls = mutableListOf<String>()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)
    override fun changeVisibility(show: Boolean) { calls += "visible=$show" }
    override fun scrollDirectionChanged(directionChangeInfos: ScrollDirectionChangedModel) { calls += "scroll" }
    lateinit var delegate: EitriTabViewDelegate
    override fun receiveDelegate(delegate: EitriTabViewDelegate) { calls += "delegate"; this.delegate = delegate }
    override fun changeCurrentTab(changeCurrentTabOptions: ChangeCurrentTabOptions) { calls += "tab=${changeCurrentTabOptions.index}" }
    override fun updateTabBadge(updateTabBadgeInput: BottomBarUpdateTabBadgeInput) { calls += "badge${updateTabBadgeInput.index}=${updateTabBadgeInput.content}" }
}

@RunWith(RobolectricTestRunner::class)
class BottomTabViewTest {
    private fun tabs(tabUI: EitriCustomAbstractTabUI, vararg slugs: String) = TabViewInput(
        TabViewLayout(tabUI),
        slugs.map { TabViewItem(runInput = RunInput(application, slug = it)) }.toTypedArray(),
    )

    private fun <T> within(what: String, found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("no $what")
            Thread.sleep(5)
        }
    }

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
        // The host runs it from its main-thread scope: the WebView warm-up needs that thread.
        var actionRuns = 0
        val input = tabs(tabUI, "shop", "cart").let {
            it.copy(tabViewItemList = it.tabViewItemList + TabViewItem(customAction = TabViewItemCustomAction(application) { actionRuns++ }))
        }
        val running = MainScope().launch { tabView.run(input) }
        val intent = within("started tab view") { shadowOf(application).nextStartedActivity }
        assertTrue(running.isCompleted)
        val activity = Robolectric.buildActivity(EitriBottomTabViewActivity::class.java, intent).setup().get()

        val page = within("tab page") { webViewsIn(activity.window.decorView).firstOrNull() }
        pageStarted(page)
        assertSame(activity, tabView.getMainView())
        assertEquals(3, tabView.eitriMachineList.size)
        assertSame(tabView.eitriMachineList[0], tabView.getCurrentEitriMachine())

        val state = callBridge(page, "bottomBarGetState").getJSONObject("res")
        assertEquals(state.toString(), 0, state.getInt("selectedIndex"))
        assertEquals(state.toString(), 3, state.getJSONArray("tabs").length())
        assertEquals("resolvePromise", callBridge(page, "bottomBarHide").getString("methodName"))
        assertEquals("resolvePromise", callBridge(page, "bottomBarUpdateTabBadge", """{"index":1,"content":"3"}""").getString("methodName"))
        assertEquals("resolvePromise", callBridge(page, "scrollDirectionChanged", """{"direction":"down"}""").getString("methodName"))
        assertEquals("resolvePromise", callBridge(page, "bottomBarChangeTab", """{"index":1}""").getString("methodName"))
        within("scroll reaching the tab UI") { tabUI.calls.takeIf { "scroll" in it } }
        assertTrue(tabUI.calls.toString(), tabUI.calls.containsAll(listOf("delegate", "visible=false", "badge1=3", "tab=1")))
        assertEquals(1, activity.getSelectedTabIdx())
        assertSame(tabView.eitriMachineList[1], tabView.getCurrentEitriMachine())
        awaitAnyScript(page) { "onLostUserFocus" in it }

        // The host's tab UI reports the user's taps: a custom action runs and the tab stays.
        assertEquals(false, tabUI.delegate.reportSelectedItem(2))
        assertEquals(1, actionRuns)
        // Back on the first tab its page resumes; a second tap on it is reported as such.
        assertEquals(true, tabUI.delegate.reportSelectedItem(0))
        awaitAnyScript(page) { "onResume" in it }
        assertEquals(true, tabUI.delegate.reportSelectedItem(0))
        awaitAnyScript(page) { "onUserTappedActiveTab" in it }
        assertEquals("EitriBottomTabView.already.initialized", failure(tabView, tabs(RecordingTabUI(), "shop")))
    }

    private fun failure(tabView: EitriBottomTabView, input: TabViewInput) =
        runCatching { runBlocking { tabView.run(input) } }.exceptionOrNull()?.message.orEmpty()

    @Test
    fun runRefusesAnEmptyListAndTooManyTabs() {
        val main = configuredMachine()
        val tabView = EitriBottomTabView(main, EitriMachineStack(main))
        assertEquals("EitriBottomTabView.empty.runInputList", failure(tabView, tabs(RecordingTabUI())))
        assertTrue(failure(tabView, tabs(RecordingTabUI(), "shop", "cart", "shop", "cart", "shop", "cart")).contains("max.items.exceeded"))
    }
}
