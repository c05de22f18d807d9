/*
 * Carries the result of resolving a frame: a success flag plus an optional fragment, custom
 * fragment or custom action.
 */
package tech.pritafen.eitri.android.internal

import androidx.fragment.app.Fragment

import tech.pritafen.eitri.android.publicModels.EitriTabViewItemCustomFragment
import tech.pritafen.eitri.android.publicModels.TabViewItemCustomAction

data class EitriAppFrame(
    var eitriAppFragment: Fragment? = null,
    val customFragment: EitriTabViewItemCustomFragment? = null,
    val customAction: TabViewItemCustomAction? = null,
    val success: Boolean
)
