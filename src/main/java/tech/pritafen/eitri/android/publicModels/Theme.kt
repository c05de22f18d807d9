/*
 * Holds a theme's optional background color, kept as an unparsed string.
 */
package tech.pritafen.eitri.android.publicModels

data class Theme(
    val backgroundColor: String?,
)
