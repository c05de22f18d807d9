/*
 * Takes string messages from the WebView's JavaScript through postMessage and converts each one
 * with BridgeUtils.toBridgeMessageInput. It then passes the result, together with the WebView, to
 * EitriAppMessageProcessor. Any exception from parsing or processing is logged and dropped.
 */
package tech.pritafen.eitri.android.service

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.Keep

import tech.pritafen.eitri.android.service.model.BridgeUtils

@Keep
class JSBridge(
    private val webView: WebView,
    private val messageProcessor: EitriAppMessageProcessor
) {
    @JavascriptInterface
    @Keep
    fun postMessage(bridgeMessage: String) {
        try {

            val parsedMessage = BridgeUtils.toBridgeMessageInput(bridgeMessage)

            messageProcessor.processEitriAppMessage(parsedMessage, webView)
        } catch (e: Exception) {
            Log.e("JSBridge", "Error parsing bridge message", e)
        }
    }

}
