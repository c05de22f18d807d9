/*
 * Carries a keyboard change as a single string code.
 */
package tech.pritafen.eitri.android.service.model.appListeners

data class KeyboardChangeEvent(
    val code: String
)
