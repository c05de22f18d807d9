package tech.pritafen.eitri.android.service.model

/**
 * Data class representing the focus model for WebUI.
 *
 * @property querySelector The CSS selector used to query and focus on specific elements.
 */
data class WebUIFocusModel(
    var querySelector: String?
)
