/*
 * Wires the JavaScript bridge into a WebView, applies cookies from the init scripts and loads the
 * bootstrap URL, run as a suspend lambda; any exception makes the fragment show its error screen
 * instead.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import tech.pritafen.eitri.android.service.JSBridge

internal class WebViewSetupLambda(
    private val fragment: EitriAppLoaderFragment,
    private val webView: WebView,
    private val bridge: JSBridge,
    private val initScripts: ArrayList<String>,
    private val bootstrapUrl: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Setup is skipped silently when the fragment is detached, its WebView is gone or its
            // activity is destroyed.
            if (!fragment.isDetached && fragment.webView != null && !fragment.requireActivity().isDestroyed) {
                webView.addJavascriptInterface(bridge, "EitriAndroidBridge")
                fragment.setCookies(initScripts)
                Log.d("EitriAppLoaderFragment", ".bootstrapUrl = (${bootstrapUrl})")
                webView.loadUrl(bootstrapUrl)
            }
        } catch (e: Exception) {
            Log.e("EitriAppLoaderFragment", "Error in main thread WebView setup", e)
            fragment.showErrorScreen()
        }
    }
}
