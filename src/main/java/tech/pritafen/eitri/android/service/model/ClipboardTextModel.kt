package tech.pritafen.eitri.android.service.model

/** The text a page puts on the clipboard. */
data class ClipboardTextModel(
    val text: String?,
)
