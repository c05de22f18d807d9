/*
 * Groups a data channel name, numeric status, status text and a string-to-string header map.
 */
package tech.pritafen.eitri.android.service.model

data class HttpStreamResponse(
	val dataChannel : String,
	val status: Int,
	val statusText: String,
	val headers: Map<String, String>
)
