/*
 * Describes one tab through an optional run input, custom fragment or custom action, all null by
 * default.
 */
package tech.pritafen.eitri.android.publicModels

data class TabViewItem(
    val runInput: RunInput? = null,
    val fragment: EitriTabViewItemCustomFragment? = null,
    val customAction: TabViewItemCustomAction? = null
)
