/*
 * Runs a bottom-tab player screen in which each pager page holds the fragment of one tab, and
 * stacked fragments recorded in stackedNavigation can cover a tab. onCreate gets the main machine
 * instance id from the intent or from saved state, inflates the layout and restarts the app
 * through finishWithError on any failure. loadView is then called with the tab input to attach the
 * pager. reportSelectedItem switches pages and sends listener events to the new and old contexts,
 * and currentTabState decides which context counts as current. onDestroy frees the player
 * resources of every stacked and tab machine unless the activity is only being recreated for a
 * configuration change.
 */
package tech.pritafen.eitri.android.views

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.eitri.android.customNavigation.EitriTabViewDelegate
import tech.pritafen.eitri.android.customNavigation.TabStackedNavigation
import tech.pritafen.eitri.android.internal.BottomTabsRefresher
import tech.pritafen.eitri.android.internal.EitriErrorFragment
import tech.pritafen.eitri.android.internal.EitriRestarter
import tech.pritafen.eitri.android.internal.EitriTabViewActivityInput
import tech.pritafen.eitri.android.internal.EitriTabViewActivityItem
import tech.pritafen.eitri.android.EitriMachineContext
import tech.pritafen.eitri.android.EitriMachineContextManager
import tech.pritafen.eitri.android.internal.ScrollDirectionChangedTask
import tech.pritafen.eitri.android.internal.TabPagerAdapter
import tech.pritafen.eitri.android.utils.ThemeUtils
import tech.pritafen.eitri.android.models.SafeAreaInsets
import tech.pritafen.eitri.android.publicModels.EitriCustomFragmentDelegate
import tech.pritafen.eitri.android.publicModels.EitriCustomFragmentMessageReceiver
import tech.pritafen.eitri.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.eitri.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.eitri.eitri_android.R

class EitriBottomTabViewActivity : EitriAppBasePlayerActivity(), EitriTabViewDelegate, EitriCustomFragmentDelegate {
    /**
     * Saved in onSaveInstanceState and read back in onCreate when the intent lacks it; while it is
     * null, currentTabState returns null.
     */
    var machineInstanceId: String? = null
    /**
     * Set by loadView and cleared in onDestroy; while it is null, currentTabState falls back to
     * the main instance.
     */
    var tabMachines: EitriTabViewActivityInput? = null
    /**
     * Changed by reportSelectedItem only when the tapped tab has no customAction.
     */
    var selectedTab = 0
    /**
     * Built by reportSafeArea and copied into each tab machine by applySafeAreaOnMachines; null
     * until a height is reported.
     */
    var safeAreaInsets: SafeAreaInsets? = null
    val stackedNavigation = TabStackedNavigation()

    /** The tab UI the host gave, once the tabs are loaded. */
    val customTabUI get() = tabMachines?.layout?.menuFragment

    /**
     * A stacked screen on the selected tab takes precedence over that tab's own machine.
     */
    override fun getCurrentEitriMachineContext(): EitriMachineContext? = currentTabState()

    fun getSelectedTabIdx(): Int = selectedTab

    /** Shows the tabs: each page holds the fragment of its frame. */
    fun loadView(data: EitriTabViewActivityInput) {
        tabMachines = data
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        // The pages change only through the tab UI.
        viewPager.isUserInputEnabled = false
        // Every tab's page stays attached, so the events sent on a tab change reach its WebView.
        viewPager.offscreenPageLimit = data.itemList.size
        viewPager.adapter = TabPagerAdapter(this, data.itemList)
        viewPager.setCurrentItem(selectedTab, false)
        // Writes the last reported insets, or null if reportSafeArea has not run yet.
        applySafeAreaOnMachines()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Log.d(TAG, "EitriBottomTabViewActivity.onCreate.start")
            // The intent extra wins; the saved bundle is tried only when the extra is missing, and
            // if both are missing the throw below ends in finishWithError.
            var eitriInstanceId = intent.getStringExtra("paramMainEitriMachineInstanceId")
            if (eitriInstanceId == null) {
                eitriInstanceId = savedInstanceState?.getString("paramMainEitriMachineInstanceId")
                if (eitriInstanceId == null) {
                    throw Exception("EitriTabViewActivity.empty.bundle")
                }
            }
            machineInstanceId = eitriInstanceId
            val machine = EitriMachineContextManager.getInstance(eitriInstanceId)
            val superApp = machine.superApp
            // Without a superApp the screen cannot run, so the app is restarted instead.
            if (superApp == null) {
                finishWithError()
                return
            }
            Log.d(TAG, "EitriBottomTabViewActivity.onCreate.beforeInflate")
            val layoutInflater = layoutInflater
            val mainLayout = layoutInflater.inflate(R.layout.activity_eitri_tab_view, null, false)

            val context = superApp.superAppContext
            if (context != null) {
                context.theme?.let { theme ->
                    val colors = if (ThemeUtils.isDarkMode(this)) theme.dark else theme.light
                    colors?.backgroundColor?.let { backgroundColor ->
                        mainLayout.setBackgroundColor(ThemeUtils.parseHexColor(backgroundColor))
                    }
                }
            }
            Log.d(TAG, "EitriBottomTabViewActivity.onCreate.afterInflate")
            setContentView(mainLayout)
            Log.d(TAG, "EitriBottomTabViewActivity.onCreate.afterSetContentView")
            // Stacked fragments that the fragment manager restores after recreation have no
            // entries in the new stackedNavigation, so they are removed and their machines freed.
            removeStackedFragments()
            machine.currentPlayerActivity = this

            // The keyboard listener of an earlier activity is moved here.
            initPostWindowRenderEventListeners()
            // The root is padded at the bottom by the larger of the system bar and keyboard
            // insets, e.g. a 48 px bar and an 800 px keyboard give 800. Returning CONSUMED keeps
            // the insets from reaching child views.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.root_layout)) { v: View, insets: WindowInsetsCompat ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

                // Extrai o maior valor entre as barras e o teclado.
                val bottomPadding = max(systemBars.bottom, ime.bottom)
                v.setPadding(0, 0, 0, bottomPadding)

                WindowInsetsCompat.CONSUMED
            }
        } catch (e: Exception) {
            Log.e("recoverState", "EitriBottomTabViewActivity.onCreate.error (${machineInstanceId})", e)
            finishWithError()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(
            "paramMainEitriMachineInstanceId",
            machineInstanceId
        )
    }

    fun notifyScrollDirectionChanged(model: ScrollDirectionChangedModel) {
        // Runs the task on the main thread in a new scope.
        CoroutineScope(Dispatchers.Main).launch {
            ScrollDirectionChangedTask(
                this@EitriBottomTabViewActivity,
                model
            ).scrollDirectionChanged()
        }
    }

    override fun reportSafeArea(height: Int) {
        Log.d(TAG, "reportSafeArea height($height)")
        // The top inset is the status bar height and the bottom one is the reported height; these
        // values reach the machines only through applySafeAreaOnMachines.
        safeAreaInsets = SafeAreaInsets(
            ThemeUtils.getStatusBarHeight(resources),
            height
        )
    }

    /**
     * Returns true only when the selection reached a context with a message processor or a custom
     * fragment. It returns false for positions past the last page, for tabs with a customAction,
     * and when nothing could be notified.
     */
    override fun reportSelectedItem(position: Int): Boolean {
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        // Computed before selectedTab changes, so a tap on the tab already shown is detected.
        val tabChanged = selectedTab != position

        val adapter = viewPager.adapter
        // With no adapter the maximum is -1 and every position is rejected; with 4 pages, position
        // 4 returns false.
        val maxIndex = (adapter?.itemCount ?: 0) - 1
        if (position > maxIndex) return false

        val selectedTabExists = tabMachines?.itemList?.get(position)?.eitriAppFrame
        // Captured before the switch so the tab being left can be told it lost focus.
        val lastState = currentTabState()

        val customAction = selectedTabExists?.customAction
        // Such a tab runs its action and leaves both the page and selectedTab unchanged.
        if (customAction != null) {
            customAction.action()
            return false
        }

        selectedTab = position
        viewPager.setCurrentItem(position, false)
        // Shows the new tab's top stacked fragment before the current state is read below.
        updateStackedVisibility()

        // After the switch this may be a stacked machine rather than the tab's own machine.
        val currentState = currentTabState()
        if (currentState != null) {
            val eventBridge = currentState.superApp?.eitriAppMessageProcessor
            if (eventBridge != null) {
                // A new tab's context gets onResume and the previous one gets onLostUserFocus; a
                // repeat tap sends only onUserTappedActiveTab.
                if (tabChanged) {
                    eventBridge.notifyAppListenerPool(AppListenerCommonKeys.onResume.name, null)
                    lastState?.superApp?.eitriAppMessageProcessor?.notifyAppListenerPool(AppListenerCommonKeys.onLostUserFocus.name, null)
                } else {
                    eventBridge.notifyAppListenerPool(AppListenerCommonKeys.onUserTappedActiveTab.name, null)
                }
                return true
            }
            return false
        }

        // Reached only when there is no current context, such as a tab without an eitriMachine.
        // The custom fragment is cast to Fragment or to the receiver interface, depending on the
        // case.
        selectedTabExists?.customFragment?.let {
            if (tabChanged) {
                (it as Fragment).onResume()
            } else {
                (it as EitriCustomFragmentMessageReceiver).onUserTappedActiveTab()
            }

            return true
        }
        
        return false
    }

    fun processTabsWithError(
        eitriAppFragment: Fragment,
        tabItem: EitriTabViewActivityItem,
        tabsInput: EitriTabViewActivityInput,
        position: Int
    ) {
        // Only error fragments get a retry action.
        if (eitriAppFragment !is EitriErrorFragment) {
            return
        }
        Log.d(TAG, "processTabsWithError eitriAppFragment($eitriAppFragment)")

        // Retry rebuilds this tab through BottomTabsRefresher at the same position; if runInput or
        // the machine is missing, the retry does nothing.
        eitriAppFragment.retryFn = {
            Log.d(TAG, "EitriTabViewErrorFragment retryFn.start()")
            val runInput = eitriAppFragment.runInput
            val machine = tabItem.eitriMachine
            if (runInput != null && machine != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    BottomTabsRefresher(
                        machine,
                        runInput,
                        tabsInput,
                        position,
                        this@EitriBottomTabViewActivity
                    ).refresh()
                }
            }
        }
        eitriAppFragment.showCustomErrorScreen()
    }

    fun updateStackedVisibility() {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Only the top entry of the selected tab stays visible; every other stacked entry,
        // including those of other tabs, is hidden.
        val top = stackedNavigation.topFor(selectedTab)
        for (entry in stackedNavigation.all()) {
            if (entry == top) {
                ft.show(entry.fragment)
            } else {
                ft.hide(entry.fragment)
            }
        }
        // Commits synchronously, and still works after the state has been saved.
        ft.commitNowAllowingStateLoss()
        
        val stackedFrame = findViewById<FrameLayout>(R.id.stackedNavigationFrame)
        // The frame collapses when the selected tab has no stacked screen.
        stackedFrame.visibility = if (top != null) View.VISIBLE else View.GONE
    }

    fun removeStackedFragments() {
        val fm = supportFragmentManager
        val orphaned = fm.fragments.filter { it.tag?.startsWith("eitri_stacked_") == true }
        if (orphaned.isEmpty()) return
        for (fragment in orphaned) {
            // The rest of the tag is the machine instance id; getOptionalInstance lets a missing
            // machine be skipped while its fragment is still removed.
            val instanceId = fragment.tag?.removePrefix("eitri_stacked_") ?: ""
            val machine = EitriMachineContextManager.getOptionalInstance(instanceId)
            machine?.superApp?.freePlayerResources()
        }
        fm.beginTransaction()
            .apply { orphaned.forEach { remove(it) } }
            .commitNowAllowingStateLoss()
    }

    fun applySafeAreaOnMachines() {
        Log.d(TAG, "applySafeAreaOnEitriMachines reportSafeArea($safeAreaInsets)")
        // Each tab machine's superAppContext gets the same insets object.
        tabMachines?.itemList?.forEach { tabView ->
            tabView.eitriMachine?.let { machine ->
                EitriMachineContextManager
                    .getInstance(machine.instanceId())
                    .superApp
                    ?.superAppContext
                    ?.safeAreaInsets = safeAreaInsets
            }
        }
    }

    fun currentTabState(): EitriMachineContext? {
        // Without a main instance id nothing is current, even if tabs are loaded.
        val instanceId = machineInstanceId ?: return null
        val top = stackedNavigation.topFor(selectedTab)
        if (top != null) {
            return EitriMachineContextManager.getInstance(top.instanceId)
        }
        val tabMachines = this.tabMachines
        if (tabMachines != null) {
            // The tab list is indexed directly by selectedTab; a tab without a machine yields
            // null.
            val currentMachine =
                tabMachines.itemList[selectedTab].eitriMachine ?: return null
            return EitriMachineContextManager.getInstance(currentMachine.instanceId())
        } else {
            return EitriMachineContextManager.getInstance(instanceId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // On a configuration change the machines stay alive for the recreated activity.
        if (isChangingConfigurations) {
            return
        }
        Log.d(TAG, "onDestroy.start")
        // Remove stacked machines
        for (entry in stackedNavigation.all()) {
            Log.d(TAG, "onDestroy removing stacked machine (${entry.instanceId})")
            // Stacked machines are freed first and the list is cleared, so later lookups find no
            // stacked top.
            entry.eitriMachine.superApp.freePlayerResources()
        }
        stackedNavigation.clear()
        tabMachines?.itemList?.forEach { tabView ->
            tabView.eitriMachine?.let {
                Log.d(TAG, "onDestroy removing machine (${it.instanceId()})")
                it.superApp.freePlayerResources()
            }
        }
        tabMachines = null
        Log.d(TAG, "onDestroy finish")
    }

    /**
     * Logs the instance id, restarts the app through EitriRestarter, then closes this activity.
     */
    fun finishWithError() {
        Log.e("recoverState", "EitriMachineContext.illegal.state.bottomTabViewActivity ($machineInstanceId)")
        EitriRestarter.restartApp(applicationContext)
        finish()
    }

    companion object {
        private const val TAG = "EitriBottomTabView"
    }
}
