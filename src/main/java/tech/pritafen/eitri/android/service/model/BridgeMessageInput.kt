/*
 * Parsed bridge call: the raw text, method name, promise id and arguments.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonElement

data class BridgeMessageInput(
    val rawMessageFromBridge: String,
    val methodName: String,
    val promiseId: String,
    val args: JsonElement
)
