/*
 * Runs a script in a WebView only while it has a handler and is attached to a window. Otherwise it
 * logs the source and drops the script.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import android.webkit.WebView

class JsInjectLambda(
    private val webView: WebView,
    private val source: String,
    private val script: String,
) {
    suspend operator fun invoke() {
        if (webView.handler != null && webView.isAttachedToWindow) {
            webView.evaluateJavascript(script, null)
        } else {
            Log.e(
                "MessageProcessor",
                "webViewInstance (${webView.hashCode()}) is already destroyed or not available yet, injectJS will be ignored \n $source"
            )
        }
    }
}
