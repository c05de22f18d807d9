/*
 * Both fields are nullable, so callers must handle a missing url or flag.
 */
package tech.pritafen.eitri.android.service.model

data class OpenBrowserInput(
    val url: String?,
    val inApp: Boolean?
)
