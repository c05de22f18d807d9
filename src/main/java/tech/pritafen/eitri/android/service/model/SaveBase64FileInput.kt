/*
 * Names a file and carries its Base64 content to save; shared defaults to false.
 */
package tech.pritafen.eitri.android.service.model

data class SaveBase64FileInput(
    val fileName: String,
    val base64: String,
    val shared: Boolean = false
)
