package tech.pritafen.eitri.android.service

import android.util.Log
import android.webkit.JavascriptInterface
import androidx.annotation.Keep

/**
 * The JSBridge for the WebFlow — a full-screen `WebView` that runs one flow's webApp.
 *
 * `postMessage` receives the raw bridge message, a json string, and forwards it as-is to
 * [onMessage] without parsing it. The one limit checked here is [MAX_PAYLOAD_BYTES]: a message
 * larger than that on the wire is dropped before being forwarded.
 *
 * @param onMessage receives the bridge message that is forwarded to the eitri-app.
 */
@Keep
class WebFlowJSBridge(private val onMessage: (bridgeMessage: String) -> Unit) {
    companion object {

        /**
         * Largest message size, in UTF-16 bytes, that is forwarded.
         */
        const val MAX_PAYLOAD_BYTES: Int = 524288

        const val LOG_TAG = "WebFlowJSBridge"
    }

    @JavascriptInterface
    @Keep
    fun postMessage(bridgeMessage: String?) {
        // A null message is not dropped; it is forwarded to onMessage as an empty string.
        val message = bridgeMessage.orEmpty()

        try {
            // Size is estimated at 2 bytes per char, so 524288 bytes allows 262144 chars; a
            // message of 262145 chars is dropped.
            if (message.length * 2 > MAX_PAYLOAD_BYTES) {
                val wireSize = message.length * 2
                Log.w(
                    LOG_TAG,
                    "message.discarded.tooLarge: ${message.length} chars is $wireSize bytes on the wire " +
                        "(UTF-16), above the $MAX_PAYLOAD_BYTES byte threshold — the Binder would reject " +
                        "it anyway, so it is dropped before being serialized. The page received no " +
                        "error: postMessage is fire-and-forget, so the eitri-app simply never gets this message."
                )
                return
            }

            // An Exception thrown by onMessage is logged and swallowed, and the page gets no error
            // back.
            onMessage(message)
        } catch (e: Exception) {
            Log.e(
                LOG_TAG,
                "message.discarded.forwardFailed: the message was lost",
                e,
            )
        }
    }
}
