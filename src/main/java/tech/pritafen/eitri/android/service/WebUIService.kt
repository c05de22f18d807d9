package tech.pritafen.eitri.android.service

import android.view.View
import android.webkit.WebView

import org.json.JSONObject

import tech.pritafen.eitri.android.service.model.WebUIFocusModel

class WebUIService {

    /**
     * JSONObject.quote escapes the selector, so quotes inside it don't break the script.
     */
    fun focusElement(model: WebUIFocusModel, webView: WebView) {
        // The selector is passed as a quoted JS string literal so quotes inside it stay intact
        var javaScriptCode = """
            try {
               document.querySelector(${JSONObject.quote(model.querySelector)})?.focus();
            } catch(e) {
                console.debug("focusElement error: ", e);
            }
            true;
        """
        // The trailing true gives the script a simple result. The callback is null, so the result
        // is discarded.
        webView.evaluateJavascript(javaScriptCode, null)
        webView.requestFocus(View.FOCUS_DOWN)
    }
}
