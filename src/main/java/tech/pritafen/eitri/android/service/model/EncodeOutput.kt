/*
 * Holds an encoded file's content together with the name of its encoding.
 */
package tech.pritafen.eitri.android.service.model

data class EncodeOutput(
    val encoding: String,
    val fileEncoded: String
)
