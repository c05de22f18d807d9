package tech.pritafen.eitri.android.service

import android.content.Context
import android.webkit.WebView

/**
 * Loads a URL once in an off-screen WebView, so the WebView engine is started and the page's
 * resources are in its cache before an Eitri app needs them.
 */
class WebviewWarmupService {
    fun warmup(context: Context, url: String) {
        WebView(context).loadUrl(url)
    }
}
