/*
 * Ties a WebView's lifecycle to the loader fragment and the message processor. Page starts hand
 * the current WebView to the processor, and page finishes reveal the web view. Main-frame load
 * errors, main-frame HTTP errors and renderer loss switch to the error screen. Main-frame
 * navigation is kept to the base URL's host, compared without regard to case; subframe and
 * resource loads are never blocked here.
 */
package tech.pritafen.eitri.android.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.net.URL;

import kotlin.text.StringsKt;

public final class EitriWebViewClient extends WebViewClient {

    @NonNull
    public final EitriAppLoaderFragment flowPresenter;

    /**
     * Parsed with java.net.URL on every main-frame navigation; a malformed value makes
     * shouldOverrideUrlLoading throw.
     */
    public final String baseUrl;

    public final MessageProcessor eventSink;

    public EitriWebViewClient(@NonNull EitriAppLoaderFragment flowPresenter, String baseUrl, @NonNull MessageProcessor eventSink) {
        super();
        this.flowPresenter = flowPresenter;
        this.baseUrl = baseUrl;
        this.eventSink = eventSink;
    }

    @Override
    public boolean onRenderProcessGone(@Nullable WebView view, @Nullable RenderProcessGoneDetail detail) {
        this.flowPresenter.showErrorScreen();
        // Returning true reports the renderer loss as handled, so the system does not end the app
        // process; the WebView itself cannot be used again.
        return true;
    }

    // Main-frame navigation is only allowed within the host of the base URL.
    @Override
    public boolean shouldOverrideUrlLoading(@Nullable WebView view, @Nullable WebResourceRequest request) {
        try {
            // Returning false lets the WebView load the request itself.
            if (request == null || !request.isForMainFrame()) {
                return false;
            }
            String host = new URL(this.baseUrl).getHost();
            boolean blocked = true;
            Uri url = request.getUrl();
            String otherHost = url != null ? url.getHost() : null;
            // The comparison ignores case, so hosts that differ only in letter case pass; a
            // request with no host never equals a non-null base host and is blocked.
            boolean equal = StringsKt.equals(host, otherHost, true);
            if (equal) {
                return false;
            }
            Log.d("navigation", "blocked domain change from (" + host + ") to (" + otherHost + ")");
            return blocked;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onPageFinished(@Nullable WebView view, @Nullable String url) {
        super.onPageFinished(view, url);
        this.flowPresenter.showWebView("onPageFinished");
    }

    @Override
    public void onPageStarted(@Nullable WebView view, @Nullable String url, @Nullable Bitmap favicon) {
        if (view != null) {
            // A fresh weak reference on each page start keeps the processor pointed at the WebView
            // now loading, without keeping that WebView alive.
            this.eventSink.updateWebView(new WeakReference(view));
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedHttpError(@Nullable WebView view, @Nullable WebResourceRequest request, @Nullable WebResourceResponse errorResponse) {
        // Errors for subresources are ignored; only a failing main document switches to the error
        // screen.
        if (request != null && request.isForMainFrame()) {
            this.flowPresenter.showErrorScreen();
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(@Nullable WebView view, @Nullable WebResourceRequest request, @Nullable WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
            this.flowPresenter.showErrorScreen();
        }
        super.onReceivedError(view, request, error);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
