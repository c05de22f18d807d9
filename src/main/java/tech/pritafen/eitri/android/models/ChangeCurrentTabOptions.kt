/*
 * Carries the target tab position for a tab switch, which may be null.
 */
package tech.pritafen.eitri.android.models

data class ChangeCurrentTabOptions(
    val index: Int?
)
