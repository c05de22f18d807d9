/*
 * Holds a required file name; shared falls back to false when the caller omits it.
 */
package tech.pritafen.eitri.android.service.model

data class OpenFileInput(
    val fileName: String,
    val shared: Boolean = false
)
