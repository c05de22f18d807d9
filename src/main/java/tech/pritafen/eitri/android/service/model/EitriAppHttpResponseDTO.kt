/*
 * Carries an HTTP response: an untyped body, status code, status text and optional headers.
 */
package tech.pritafen.eitri.android.service.model

data class EitriAppHttpResponseDTO(
    val data: Any?,
    val status: Int,
    val statusText: String,
    val headers: Map<String, String>?
)
