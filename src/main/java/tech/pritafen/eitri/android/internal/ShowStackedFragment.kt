/*
 * Reads the tab's current top entry first, then sets the new machine's safe-area insets and runs
 * one immediate fragment transaction before pushing the new entry onto the activity's stacked
 * navigation. The previous top is captured before the push, so it still refers to the app that was
 * showing. A fragment for a tab other than the selected one is added hidden and waits in the
 * shared frame until that tab is shown.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.EitriMachineContextManager
import tech.pritafen.eitri.android.utils.ThemeUtils

import android.view.View
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.customNavigation.StackedEitriAppEntry
import tech.pritafen.eitri.android.models.SafeAreaInsets
import tech.pritafen.eitri.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity
import tech.pritafen.eitri.eitri_android.R

/**
 * Task: shows the prepared stacked-app [fragment] on top of the tab and
 * registers it as the top of [index]'s stacked navigation stack. When the
 * target tab is currently selected the host frame is revealed and the
 * underlying app is notified of focus loss.
 */
internal class ShowStackedFragment(
    private val activity: EitriBottomTabViewActivity,
    private val index: Int,
    private val machine: EitriMachine,
    private val fragment: Fragment,
) {
    fun run() {
        val previousTopStack = activity.stackedNavigation.topFor(index)
        val previousApp = previousTopStack?.eitriMachine
        // With no stacked app on this tab, the tab's own root machine is the one that loses focus.
        val previousMachine = previousApp
            ?: activity.tabMachines?.itemList?.getOrNull(index)?.eitriMachine

        // Falls back to insets built from the status-bar height and 0 when the activity has none
        // yet.
        EitriMachineContextManager.getInstance(machine.instanceId())
            .superApp?.superAppContext?.safeAreaInsets =
                activity.safeAreaInsets
                    ?: SafeAreaInsets(ThemeUtils.getStatusBarHeight(activity.resources), 0)

        val isCurrentTab = index == activity.selectedTab
        val fragmentManager = activity.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        previousTopStack?.let { transaction.hide(it.fragment) }
        // The tag carries the instance id, so each machine's fragment gets its own tag, for
        // example eitri_stacked_abc for instance abc.
        transaction.add(R.id.stackedNavigationFrame, fragment, "eitri_stacked_${machine.instanceId()}")
        if (!isCurrentTab) transaction.hide(fragment)
        // Commits at once so the fragment is attached before the entry is pushed and the frame is
        // revealed, and accepts state loss if the activity has already saved its state.
        transaction.commitNowAllowingStateLoss()

        activity.stackedNavigation.push(
            StackedEitriAppEntry(
                index,
                machine.instanceId(),
                fragment,
                machine,
            )
        )

        if (isCurrentTab) {
            val frameLayout = activity.findViewById<FrameLayout>(R.id.stackedNavigationFrame)
            frameLayout.visibility = View.VISIBLE
            previousMachine?.superApp?.eitriAppMessageProcessor?.notifyAppListenerPool(
                AppListenerCommonKeys.onLostUserFocus.name, null
            )
        }
    }
}
