/*
 * Holds the EitriCustomAbstractTabUI instance supplied as a tab view's menuFragment.
 */
package tech.pritafen.eitri.android.publicModels

import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI

data class TabViewLayout(
    val menuFragment: EitriCustomAbstractTabUI
)
