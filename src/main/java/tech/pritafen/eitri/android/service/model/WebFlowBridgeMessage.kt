/*
 * Pairs a bridge name with a data payload held as a string.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowBridgeMessage(
    val bridgeName: String,
    val data: String
)
