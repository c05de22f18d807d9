/*
 * Starts a bottom-tab host activity and fills it with one entry per tab item. `run` checks the
 * input, refreshes the environment config when a required app slug is missing, warms up a WebView,
 * replicates the main machine and builds the launch intent. It then registers a callback for the
 * next player and starts the activity. When the activity arrives, the callback installs the menu
 * fragment, builds the tab item list off the main thread, and on the main thread loads the view,
 * binds each machine to the activity and adds the back callback. The two lists stay index-aligned
 * with the input tabs, and `playerRef` serves the getters afterwards.
 */
package tech.pritafen.eitri.android.customNavigation

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.internal.EitriAppFrame
import tech.pritafen.eitri.android.internal.EitriErrorFragment
import tech.pritafen.eitri.android.internal.EitriTabViewActivityInput
import tech.pritafen.eitri.android.internal.EitriTabViewActivityItem
import tech.pritafen.eitri.android.EitriMachineContextManager
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.publicModels.TabViewInput
import tech.pritafen.eitri.android.publicModels.TabViewItemCustomAction
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity
import tech.pritafen.eitri.eitri_android.R

/**
 * Holds the tab state for a single launch; a second `run` on the same instance throws once
 * `eitriMachineList` has entries.
 */
class EitriBottomTabView(
    private val mainEitriMachine: EitriMachine,
    private val machineStack: EitriMachineStack,
) {

    /**
     * Holds one entry per tab in input order, or null for tabs that have no machine (custom
     * fragment, custom action or bad config); being non-empty is what marks the instance as
     * already run.
     */
    val eitriMachineList = mutableListOf<EitriMachine?>()

    /**
     * Parallel to `eitriMachineList` by index, and built only once because the player callback
     * checks that it is empty first.
     */
    internal val eitriTabViewActivityItemList = mutableListOf<EitriTabViewActivityItem>()

    /**
     * Held weakly so this object does not keep the activity alive; it starts empty, so the getters
     * return null until the player arrives.
     */
    internal var playerRef: WeakReference<EitriBottomTabViewActivity?> = WeakReference(null)

    private fun registerOnMachineStack(machine: EitriMachine) {
        // Each per-tab replica goes on the shared stack at `INNER` level.
        machineStack.register(machine, level = EitriMachineLevel.INNER)
    }

    /**
     * All errors are only logged, so the tab launch goes on with whatever config is already
     * cached.
     */
    private suspend fun checkRequiredEitriAppsToRun(tabViewInput: TabViewInput, machine: EitriMachine) {
        try {
            val prefetchStarted = SuperApp.prefetcherInitialized
            val response = machine.superApp.getEnvironmentConfig(forceRefresh = false)
            // Tabs without a `runInput` add no slug; if only fragment or action tabs are given,
            // `all` on the empty list is true and no refresh happens.
            val appsNecessary = tabViewInput.tabViewItemList.mapNotNull { it.runInput?.slug }
            // A slug counts as found when an app matches it by slug or lists it in `slugAlias`. If
            // slugs "a" and "b" are needed and one app has alias ["b"], both are found; a null
            // response finds none.
            val foundAllApps = appsNecessary.all { slug ->
                response?.apps?.any { it.slug == slug || (it.slugAlias?.contains(slug) ?: false) } ?: false
            }
            // Only one forced refresh is done, and its result is not checked again.
            if (!foundAllApps) {
                Log.i("EitriBottomTabView", "checkRequiredAppsToRun: missing required eitri-apps")
                machine.superApp.getEnvironmentConfig(forceRefresh = true)
            }
        } catch (e: Exception) {
            Log.i("EitriBottomTabView", "error.checkRequiredAppsToRun")
        }
    }

    /**
     * Checks run in this order: already initialized, then empty list, then the item limit. For
     * example, 6 items throw before any config call, while 5 items go on.
     */
    suspend fun run(tabViewInput: TabViewInput) {
        if (eitriMachineList.size > 0) {
            throw Exception("EitriBottomTabView.already.initialized")
        }
        if (tabViewInput.tabViewItemList.isEmpty()) {
            throw Exception("EitriBottomTabView.empty.runInputList")
        } else if (tabViewInput.tabViewItemList.size <= MAX_TAB_ITEMS) {
            checkRequiredEitriAppsToRun(tabViewInput = tabViewInput, machine = mainEitriMachine)
        } else {
            throw Exception("$TAG.max.items.exceeded: Maximum number of tab items is $MAX_TAB_ITEMS. Received ${tabViewInput.tabViewItemList.size}.")
        }

        // Only the first tab supplies the launch context, tried as `runInput`, then `fragment`,
        // then `customAction`; if all three are null, `requireNotNull` throws with
        // "context.not.found".
        val launchContext = run {
            val runInput = tabViewInput.tabViewItemList[0].runInput
            val fragment = tabViewInput.tabViewItemList[0].fragment
            val customAction = tabViewInput.tabViewItemList[0].customAction
            requireNotNull(runInput?.context ?: fragment?.context ?: customAction?.context) { "context.not.found" }
        }

        try {
            // Warm up WebView on the main thread
            Log.d(TAG, "Warming up WebView...")
            // A WebView must be created on the main thread; a failure here is logged and the
            // launch goes on.
            withContext(Dispatchers.Main) {
                WebView(launchContext).loadUrl("about:blank")
            }
        } catch (e: Exception) {
            Log.e(TAG, "WebView warmup failed", e)
        }

        // This replica's id is what the activity receives, and every per-tab machine below is a
        // replica of it.
        val singleMachine = mainEitriMachine.createReplica()
        val intent = Intent(launchContext, EitriBottomTabViewActivity::class.java)
        intent.putExtra("paramMainEitriMachineInstanceId", singleMachine.instanceId())
        val NEW_TASK_FLAG_ANDROID_LEVEL_33 = 0x14018000
        // Flags from the caller replace the default entirely; with no flags and back navigation
        // allowed on root, no flags are added.
        tabViewInput.intentFlags.also {
            if (null != it) {
                intent.addFlags(it)
            } else if (!tabViewInput.allowBackNavigationOnRoot) {
                intent.addFlags(NEW_TASK_FLAG_ANDROID_LEVEL_33)
            }
        }

        // The callback is set up before `startActivity` at the end of `run`, and fires with the
        // player for `singleMachine`'s id.
        EitriMachineContextManager.getInstance(singleMachine.instanceId()).waitForNextPlayer { player ->
            Log.d(TAG, "waitForNextPlayer.completed")
            val scope = CoroutineScope(Dispatchers.Default)
            scope.launch {
                // A player of any other activity type makes the callback do nothing.
                val eitriBottomTabViewActivity = player as? EitriBottomTabViewActivity ?: return@launch

                // The menu fragment is committed at once, before the tab items are built.
                withContext(Dispatchers.Main) {
                    val menuFragment = tabViewInput.tabViewLayout.menuFragment
                    menuFragment.receiveDelegate(eitriBottomTabViewActivity)
                    eitriBottomTabViewActivity.supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.bottomNavigationViewFrame, menuFragment)
                        .commitNowAllowingStateLoss()
                }

                playerRef = WeakReference(eitriBottomTabViewActivity)
                // The fragment check comes before the custom action check, so an item with both,
                // and no `runInput`, becomes a fragment tab.
                if (eitriTabViewActivityItemList.isEmpty()) {
                    tabViewInput.tabViewItemList.forEachIndexed { index, tabViewItem ->
                        if (null == tabViewItem.runInput && null != tabViewItem.fragment) {
                            Log.d(TAG, "loop idx($index) - fragment")
                            eitriTabViewActivityItemList.add(
                                EitriTabViewActivityItem(
                                    eitriMachine = null,
                                    eitriAppFrame = EitriAppFrame(
                                        customFragment = tabViewItem.fragment,
                                        success = true,
                                    ),
                                )
                            )
                            eitriMachineList.add(null)
                            return@forEachIndexed
                        }
                        if (null == tabViewItem.runInput && null != tabViewItem.customAction) {
                            Log.d(TAG, "loop idx($index) - customAction")
                            eitriTabViewActivityItemList.add(
                                EitriTabViewActivityItem(
                                    eitriMachine = null,
                                    eitriAppFrame = EitriAppFrame(
                                        customAction = tabViewItem.customAction,
                                        success = true,
                                    ),
                                )
                            )
                            eitriMachineList.add(null)
                            return@forEachIndexed
                        }
                        // The replica is registered and appended before `runInFrame`, so the
                        // machine list index still matches the tab when the run fails.
                        if (null != tabViewItem.runInput) {
                            val eitriMachine = singleMachine.createReplica()
                            registerOnMachineStack(machine = eitriMachine)
                            eitriMachineList.add(eitriMachine)
                            eitriMachine.superApp

                            // Create Fragment
                            tabViewInput.allowBackNavigationOnRoot
                            // Runs are staggered by index and bound to the player activity: tab 0
                            // waits 0 ms, tab 3 waits 300 ms.
                            val runParams = tabViewItem.runInput.copy(context = player, initialDelay = index * 100L)
                            try {
                                Log.d(TAG, "loop idx($index) - runInFrame idx(${index})")
                                val eitriFragment = eitriMachine.runInFrame(runParams)
                                eitriTabViewActivityItemList.add(
                                    EitriTabViewActivityItem(
                                        eitriMachine = eitriMachine,
                                        eitriAppFrame = EitriAppFrame(
                                            eitriAppFragment = eitriFragment.fragment,
                                            success = true,
                                        ),
                                    )
                                )
                            } catch (e: Exception) {
                                // A failed run keeps its tab slot with an error fragment and
                                // `success = false`, instead of dropping the tab.
                                eitriTabViewActivityItemList.add(
                                    EitriTabViewActivityItem(
                                        eitriMachine = eitriMachine,
                                        eitriAppFrame = EitriAppFrame(
                                            eitriAppFragment = EitriErrorFragment(eitriMachine.superApp, runParams),
                                            success = false,
                                        ),
                                    )
                                )
                                Log.e(TAG, "runInFrame.error", e)
                            }

                        } else {
                            // An item with no `runInput`, fragment or custom action still takes a
                            // slot as a disabled action that only logs, so the indexes stay
                            // aligned.
                            Log.d(TAG, "loop idx($index) - skipping")
                            eitriTabViewActivityItemList.add(
                                EitriTabViewActivityItem(
                                    eitriMachine = null,
                                    eitriAppFrame = EitriAppFrame(
                                        customAction = TabViewItemCustomAction(context = launchContext) {
                                            Log.e(TAG, "idx($index) disabled. Bad config.")
                                        },
                                        success = false,
                                    ),
                                )
                            )
                            eitriMachineList.add(null)
                        }
                    }
                }

                // Check if activity is still valid
                if (player.isFinishing || player.isDestroyed) {
                    Log.w(TAG, "Activity is finishing/destroyed, skipping loadView")
                    return@launch
                }

                try {
                    Log.d(TAG, "loadView.call")
                    withContext(Dispatchers.Main) {
                        val tabViewLayout = tabViewInput.tabViewLayout
                        // The array is a snapshot of the list handed to `loadView` and iterated
                        // below.
                        val items = eitriTabViewActivityItemList.toTypedArray()
                        val data = EitriTabViewActivityInput(
                            layout = tabViewLayout,
                            itemList = items,
                        )
                        eitriBottomTabViewActivity.loadView(data = data)

                        // For every tab, the machine's context manager is pointed at this activity
                        // and custom fragments get the delegate. Only items with an
                        // `eitriAppFragment` reach `processTabsWithError`; custom fragment and
                        // action tabs stop at the early return.
                        items.forEachIndexed { index, eitriTabViewActivityItem ->
                            val fragment = eitriTabViewActivityItem.eitriAppFrame.eitriAppFragment

                            eitriTabViewActivityItem.eitriMachine?.also { eitriMachine ->
                                EitriMachineContextManager
                                    .getInstance(eitriMachine.instanceId())
                                    .currentPlayerActivity = eitriBottomTabViewActivity
                            }
                            eitriTabViewActivityItem.eitriAppFrame.customFragment?.receiveDelegate(eitriBottomTabViewActivity)

                            eitriBottomTabViewActivity.processTabsWithError(
                                fragment ?: return@forEachIndexed,
                                eitriTabViewActivityItem,
                                data,
                                index
                            )
                        }
                        Log.d(TAG, "loadView.components.itemList.process.end")

                        // Register the activity callback
                        eitriBottomTabViewActivity.onBackPressedDispatcher.addCallback(
                            eitriBottomTabViewActivity.onBackPressedCallback
                        )
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "player.loadView.error", e)
                }
            }
        }
        Log.d(TAG, "launchActivity")
        launchContext.startActivity(intent)
    }

    /**
     * Prefers the top of the stacked navigation for the selected tab, then falls back to that
     * tab's base machine; returns null when the activity is gone or the tab has no machine.
     */
    fun getCurrentEitriMachine(): EitriMachine? {
        val player = playerRef.get() ?: return null
        return player.stackedNavigation.topFor(player.selectedTab)?.eitriMachine
            ?: player.tabMachines?.itemList?.get(player.selectedTab)?.eitriMachine
    }

    /**
     * Returns null before the player arrives or after the activity is collected.
     */
    fun getMainView(): Activity? = playerRef.get()

    companion object {
        const val TAG = "EitriBottomTabView"
        // Enforced in `run`, so a launch with more than 5 tab items throws before any work.
        const val MAX_TAB_ITEMS = 5
    }
}
