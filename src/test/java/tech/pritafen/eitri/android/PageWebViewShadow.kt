package tech.pritafen.eitri.android

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView has no engine, so it has no handler while attached; a real WebView posts to
 * the main thread's. The SDK only evaluates scripts on a WebView that has one. Every evaluated
 * script is kept, as the page would see them in turn.
 */
@Implements(WebView::class)
class PageWebViewShadow : ShadowWebView() {
    val evaluatedScripts = mutableListOf<String>()

    @Implementation
    protected fun getHandler(): Handler = Handler(Looper.getMainLooper())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluatedScripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
