/*
 * Record linking a tab index and instance id to its fragment and EitriMachine.
 */
package tech.pritafen.eitri.android.customNavigation

import androidx.fragment.app.Fragment
import tech.pritafen.eitri.android.EitriMachine

data class StackedEitriAppEntry(
    val tabIdx: Int,
    val instanceId: String,
    val fragment: Fragment,
    val eitriMachine: EitriMachine,
)
