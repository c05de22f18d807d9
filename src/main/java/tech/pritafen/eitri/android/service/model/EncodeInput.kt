/*
 * Selects a file to encode by name or id, and every field has a default.
 */
package tech.pritafen.eitri.android.service.model

data class EncodeInput(
    val fileName: String? = null,
    val fileId: String? = null,
    val shared: Boolean = false,
)
