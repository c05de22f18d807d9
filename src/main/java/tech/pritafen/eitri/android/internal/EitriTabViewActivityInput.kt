/*
 * Bundles a tab view layout with the items its tabs show.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.publicModels.TabViewLayout

data class EitriTabViewActivityInput(
	val layout: TabViewLayout,
	val itemList: Array<EitriTabViewActivityItem>
)
