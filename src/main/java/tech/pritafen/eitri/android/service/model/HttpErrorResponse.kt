/*
 * Error response with nullable body, status code and flat string headers.
 */
package tech.pritafen.eitri.android.service.model

data class HttpErrorResponse(
    val data: String?,
    val status: Int,
    val headers: Map<String, String>,
)
