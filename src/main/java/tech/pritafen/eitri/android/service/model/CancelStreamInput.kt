/*
 * Holds the required data channel name of the stream to cancel.
 */
package tech.pritafen.eitri.android.service.model

data class CancelStreamInput(
    val dataChannel: String,
)
