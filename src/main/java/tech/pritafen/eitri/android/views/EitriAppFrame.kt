/*
 * Holds what one tab shows: an app fragment that can be replaced later, or a custom fragment or
 * action, plus a success flag.
 */
package tech.pritafen.eitri.android.views

import androidx.fragment.app.Fragment
import tech.pritafen.eitri.android.publicModels.EitriTabViewItemCustomFragment
import tech.pritafen.eitri.android.publicModels.TabViewItemCustomAction

data class EitriAppFrame(
    var eitriAppFragment: Fragment? = null,
    val customFragment: EitriTabViewItemCustomFragment? = null,
    val customAction: TabViewItemCustomAction? = null,
    val success: Boolean
)
