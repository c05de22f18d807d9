/*
 * Holds an upload request's URL, HTTP method, optional file and optional multipart parts.
 */
package tech.pritafen.eitri.android.service.model

data class EitriAppUploadInput (
    val url: String,
    val method: HttpMethod,
    val file: EitriFile?,
    val multipartData: List<UploadInputModelForMultipart>?,
)
