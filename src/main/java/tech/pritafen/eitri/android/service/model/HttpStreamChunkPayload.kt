/*
 * Pairs success and final flags with an error message and data, both nullable and defaulting to
 * null.
 */
package tech.pritafen.eitri.android.service.model

data class HttpStreamChunkPayload(
	val success : Boolean,
	val errorMessage : String? = null,
	val `final` : Boolean,
	val data : HttpStreamChunkData? = null
)
