/*
 * One multipart field name with a nullable text value and a nullable EitriFile.
 */
package tech.pritafen.eitri.android.service.model

data class UploadInputModelForMultipart (
    val field: String,
    val value: String?,
    val file: EitriFile?
)
