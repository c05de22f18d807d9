/*
 * Holds one required, non-null text string; data class equality compares only that text.
 */
package tech.pritafen.eitri.android.service.model

data class HttpStreamChunkData(
	val text: String
)
