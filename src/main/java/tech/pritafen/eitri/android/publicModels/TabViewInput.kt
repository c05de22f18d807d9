/*
 * Describes a tab view: its layout, item array, optional intent flags, and whether back navigation
 * is allowed at the root, off by default.
 */
package tech.pritafen.eitri.android.publicModels

data class TabViewInput(
        val tabViewLayout: TabViewLayout,
        val tabViewItemList: Array<TabViewItem>,
        val intentFlags: Int? = null,
        val allowBackNavigationOnRoot: Boolean = false
)
