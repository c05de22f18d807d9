/*
 * Builds a JS bridge and an optional single cookie from a "name=value" string, then hands the
 * WebView, bridge, cookie list and URL to setupWebViewOnMainThread on the main dispatcher. Any
 * exception thrown while preparing these, including a URL that URI cannot parse, is logged and
 * answered by calling the callback's onCacheClear on the main thread.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import android.webkit.WebView

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tech.pritafen.eitri.android.models.Cookie
import tech.pritafen.eitri.android.service.JSBridge

/** Internal WebView setup for background processes */
internal class BackgroundWebViewSetup(
    private val webView: WebView,
    private val eventDispatcher: MessageProcessor,
    private val url: String,
    private val cookieString: String,
    private val callback: EitriAppLoaderFragment
) {
    fun setUp() {
        try {
            val bridge = JSBridge(webView, eventDispatcher)

            // Build cookies list
            val cookies = mutableListOf<Cookie>()
            if (cookieString.isNotEmpty()) {
                val parts = cookieString.split("=")
                // Only a string with exactly one '=' yields a cookie, so "a=b=c" or "abc" leaves
                // the list empty; the domain is the URL's host, or empty when the URL has none.
                if (parts.size == 2) {
                    cookies.add(
                        Cookie(
                            name = parts[0],
                            value = parts[1],
                            domain = URI(url).host ?: "",
                            path = "/",
                            maxAge = 172800
                        )
                    )
                }
            }

            // Run on main thread
            CoroutineScope(Dispatchers.Main).launch {
                // Errors thrown inside this launched block are not caught by the surrounding try,
                // because launch returns before the block runs.
                setupWebViewOnMainThread(callback, webView, bridge, cookies, url)
            }

        } catch (e: Exception) {
            Log.e("EitriAppLoaderFragment", "Error in background WebView setup", e)
            CoroutineScope(Dispatchers.Main).launch {
                callback.onCacheClear()
            }
        }
    }
}
