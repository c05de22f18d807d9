/*
 * Pairs a tab bar layout with the items shown as its tabs.
 */
package tech.pritafen.eitri.android.views

import tech.pritafen.eitri.android.publicModels.TabViewLayout

data class EitriTabViewActivityInput(
    val layout: TabViewLayout,
    val itemList: Array<EitriTabViewActivityItem>
)
