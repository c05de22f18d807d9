/*
 * Ties one tab's frame to its machine, which may be null.
 */
package tech.pritafen.eitri.android.views

import tech.pritafen.eitri.android.EitriMachine

data class EitriTabViewActivityItem(
    val eitriMachine: EitriMachine?,
    val eitriAppFrame: EitriAppFrame
)
