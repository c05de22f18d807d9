/*
 * Groups an optional light and dark Theme, either of which may be null.
 */
package tech.pritafen.eitri.android.publicModels

data class ThemeConfig(
    val light: Theme?,
    val dark: Theme?,
)
