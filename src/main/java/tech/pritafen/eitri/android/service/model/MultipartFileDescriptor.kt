/*
 * Bundles raw bytes with three strings; generated equality compares the byte array by reference,
 * not by content.
 */
package tech.pritafen.eitri.android.service.model

data class MultipartFileDescriptor(
    val data: ByteArray,
    val fileName: String,
    val mimeType: String,
    val fieldName: String
)
