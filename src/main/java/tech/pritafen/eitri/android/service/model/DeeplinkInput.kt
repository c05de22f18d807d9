package tech.pritafen.eitri.android.service.model

/** The link a page asks to check or open. */
data class DeeplinkInput(
    val url: String?,
)
