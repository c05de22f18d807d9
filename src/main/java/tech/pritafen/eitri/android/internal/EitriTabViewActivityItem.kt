/*
 * Pairs a tab's app frame with its optional Eitri machine.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.EitriMachine

data class EitriTabViewActivityItem(
	val eitriMachine: EitriMachine?,
	val eitriAppFrame: EitriAppFrame
)
