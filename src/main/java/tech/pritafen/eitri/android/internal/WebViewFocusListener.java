/*
 * One-shot listener: the first time the window gains focus, it asks EitriAppLoaderFragment to
 * focus the web view and then removes itself, while focus losses leave it registered.
 */
package tech.pritafen.eitri.android.internal;

import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.annotation.NonNull;

public final class WebViewFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {

    public final WebView webView;

    public WebViewFocusListener(@NonNull WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        EitriAppLoaderFragment.focusWhenShown(webView);
        webView.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
    }
}
