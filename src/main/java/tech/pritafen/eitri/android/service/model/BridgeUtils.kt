/*
 * Parses a JSON bridge message string into a BridgeMessageInput and keeps the raw text alongside
 * the extracted fields.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonParser

class BridgeUtils {
    companion object {
        /**
         * Expects a JSON object with string "methodName" and "promiseId" and an object "args", so
         * {"methodName":"m","promiseId":"1","args":{}} yields an empty args object. A missing key
         * or a wrong JSON type makes the call throw instead of returning a partial result.
         */
        fun toBridgeMessageInput(message: String): BridgeMessageInput {
            val jsonObject = JsonParser.parseString(message).asJsonObject

            val methodName = jsonObject.get("methodName").asString
            val promiseId = jsonObject.get("promiseId").asString
            val args = jsonObject.get("args").asJsonObject

            return BridgeMessageInput(message, methodName, promiseId, args)
        }
    }
}
