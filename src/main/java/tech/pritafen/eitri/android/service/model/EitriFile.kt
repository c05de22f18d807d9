/*
 * Describes a file by id, name, size, MIME type, origin and sharing flag.
 */
package tech.pritafen.eitri.android.service.model

data class EitriFile(
    val fileId: String,
    val fileName: String,
    val size: Int,
    val mimeType: String,
    val origin: FileOriginEnum,
    val shared: Boolean
)
