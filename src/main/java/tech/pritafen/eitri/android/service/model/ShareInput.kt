/*
 * Holds an optional url and optional text, and either may be null.
 */
package tech.pritafen.eitri.android.service.model

data class ShareInput(
    val url: String?,
    val text: String?
)
