/*
 * Names a file to share; shared defaults to false when the caller omits it.
 */
package tech.pritafen.eitri.android.service.model

data class ShareFileInput(
    val fileName: String,
    val shared: Boolean = false
)
