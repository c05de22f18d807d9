/*
 * Holds four required, immutable strings as one value with generated equality and copy.
 */
package tech.pritafen.eitri.android.service.model

data class MiniAppPublishedResponseDTO(
    val id: String,
    val name: String,
    val slug: String,
    val url: String
)
