/*
 * Successful response fields; unlike the error response it adds a status text.
 */
package tech.pritafen.eitri.android.service.model

data class HttpResponseDTO(
    val data: String?,
    val status: Int,
    val statusText: String,
    val headers: Map<String, String>,
)
