/*
 * Focuses the first element matching a CSS selector inside the page, then requests focus for the
 * WebView itself.
 */
package tech.pritafen.eitri.android.internal

import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import tech.pritafen.eitri.android.service.model.WebUIFocusModel

class WebViewFocusJob(
    private val model: WebUIFocusModel,
    private val webView: WebView,
) {

    suspend operator fun invoke(): Boolean {
        val result = "true";
        // The selector is passed as a quoted JavaScript string literal.
        val focusScript = """
                try {
                   document.querySelector(${JSONObject.quote(model.querySelector)})?.focus();
                } catch(e) {
                    console.debug("focusElement error: ", e);
                }
                $result;
            """
        // evaluateJavascript runs asynchronously and no callback is passed, so the result reflects
        // only requestFocus on the view, not whether a matching element existed; script errors are
        // only logged to the page console.
        webView.evaluateJavascript(focusScript, null)
        val focused = webView.requestFocus(View.FOCUS_DOWN)
        return focused
    }

}
