/*
 * Builds a snapshot of the bottom tab bar. When the current player activity is a bottom-tab
 * activity, it reads the selected tab index and turns each tab item into a kind, plus the slug and
 * version of the app context reached through that tab's machine.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.SuperApp

import tech.pritafen.eitri.android.service.model.BottomBarStateDTO
import tech.pritafen.eitri.android.service.model.BottomBarTabInfoDTO
import tech.pritafen.eitri.android.service.model.BottomBarTabKind
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

internal class BottomBarStateLoader(private val owner: SuperApp) {
    suspend fun load(): BottomBarStateDTO? {
        val current = owner.getEitriMachineContext().currentPlayerActivity
        // Any other activity, or no activity at all, yields null rather than an empty state.
        if (current !is EitriBottomTabViewActivity) {
            return null
        }
        // Missing tab machines give an empty tab list, not null.
        val items = current.tabMachines?.itemList ?: emptyArray()
        val selectedIndex = current.selectedTab
        val tabs = ArrayList<BottomBarTabInfoDTO>(items.size)
        for (i in items.indices) {
            val itemInfo = items[i]
            val frame = itemInfo.eitriAppFrame
            // customAction takes priority over customFragment when both are set, and a frame with
            // neither is treated as an Eitri app tab.
            val kind = when {
                frame.customAction != null -> BottomBarTabKind.CUSTOM_ACTION
                frame.customFragment != null -> BottomBarTabKind.CUSTOM_VIEW
                else -> BottomBarTabKind.EITRI_APP
            }
            val machine = itemInfo.eitriMachine
            // A tab without a machine, or without a current app context, gets a null slug and
            // version.
            val context = machine?.let {
                it.superApp.superAppContext?.currentEitriAppContext
            }
            tabs.add(
                BottomBarTabInfoDTO(
                    kind,
                    context?.slug,
                    context?.version
                )
            )
        }
        return BottomBarStateDTO(selectedIndex, tabs)
    }
}
