/*
 * Drives a web flow by reading and changing the state of EitriWebFlowActivity. When a page
 * finishes, it injects the start script once and reveals the WebView, optionally only after the
 * page has left the start host. Each main-frame navigation is counted, recorded, checked against
 * the allowed domains and matched against a stop pattern, which ends the activity with a JSON
 * result. Main-frame load errors and a lost renderer end the flow through finishErrorFlow.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import java.net.MalformedURLException
import java.net.URL
import tech.pritafen.eitri.android.service.model.RecordedNavigation
import tech.pritafen.eitri.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.eitri.android.service.model.WebFlowOutput
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriWebFlowActivity

internal class WebFlowViewClient(
    private val activity: EitriWebFlowActivity
) : WebViewClient() {
 override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // bridgeReady makes the onLoadJsScript injection happen only once, on the first
            // finished page, rather than on every later page load.
            if (!activity.bridgeReady) {
                activity.bridgeReady = true

                activity.flowData?.onLoadJsScript?.let {
                    Log.d("EitriWebFlowActivity", "executing onLoadJsScript...")
                    activity.injectJs(it)
                }
            }

            // Without flow data the flag counts as false, and the WebView is shown right away.
            val shouldBeDelayed = activity.flowData?.keepLoadingScreenUntilDomainChange ?: false
            if (shouldBeDelayed) {
                // The loading screen stays until the page leaves the start URL's host
                try {
                    val initialDomain = URL(activity.flowData?.startUrl).host
                    val currentDomain = URL(url).host

                    if (initialDomain != currentDomain) {
                        revealWebView(view)
                    }
                } catch (e: MalformedURLException) {
                    // A malformed URL is only logged, so the loading screen stays up for this
                    // page.
                    Log.w("EitriWebFlowActivity", "Invalid URL during domain comparison: $url", e)
                }
            } else {
                revealWebView(view)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url.toString()
            // Only main-frame navigations are counted and checked; subframe requests fall through
            // to return false and load normally.
            if (request?.isForMainFrame == true) {
                activity.navigationCount += 1
                // The count rises before the check, so with maxNavigations 3 the fourth main-frame
                // navigation ends the flow.
                if (activity.navigationCount > activity.maxNavigations) {
                    Log.i("EitriWebFlowActivity", "navigationLimit.exceeded")
                    activity.finishErrorFlow("WebFlowService.navigationLimit.exceeded")
                    return true
                }

                // The URL is recorded before the domain check, so a rejected URL still appears in
                // the list.
                activity.recordedNavigations.add(RecordedNavigation(url))
                val uri = Uri.parse(url)
                // A host must equal an entry exactly, and a "*" entry allows any host; when the
                // flow data or the list is missing, the URL is rejected.
                val allowed = activity.flowData?.allowedDomains?.contains(uri?.host) ?: false
                val allowedAll = activity.flowData?.allowedDomains?.contains("*") ?: false

                if (!allowed && !allowedAll) {
                    Log.i("EitriWebFlowActivity","WebFlowService.url.not.allowed: $url")
                    activity.finishErrorFlow("WebFlowService.url.not.allowed: $url")
                    return true
                }

                activity.flowData?.stopPattern?.let {
                    if (url.contains(it)) {
                        // asReversed puts the recorded navigations newest first, so the stop URL
                        // leads the list.
                        val output = WebFlowOutput(activity.recordedNavigations.asReversed())
                        val resultIntent = Intent()
                        val model = WebFlowActivityResultExtraModel(
                            success = true,
                            webFlowOutput = output,
                        )
                        resultIntent.putExtra(
                            "EXTRA_WEB_FLOW_OUTPUT",
                            JsonUtils.baseGson.toJson(model)
                        )

                        Log.i("EitriWebFlowActivity", "finishSuccessFlow")
                        activity.setResult(Activity.RESULT_OK, resultIntent)
                        activity.finish()
                        // Returning true keeps the WebView from loading the stop URL itself.
                        return true
                    }
                }
            }
            return false
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            Log.e("EitriWebFlowActivity", "onReceivedHttpError status(${errorResponse?.statusCode}) data(${errorResponse?.data})")
            // Subresource errors are only logged; only a failed main-frame load ends the flow.
            if (request?.isForMainFrame == true) {
                activity.finishErrorFlow("WebFlowService.url.loading.error")
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            Log.e("EitriWebFlowActivity", "onReceivedError ($error)")
            if (request?.isForMainFrame == true) {
                activity.finishErrorFlow("WebFlowService.url.loading.error")
            }
            super.onReceivedError(view, request, error)
        }

        override fun onRenderProcessGone(
            view: WebView?,
            detail: RenderProcessGoneDetail?
        ): Boolean {
            // Returning true tells the WebView that the renderer loss was handled, so the app
            // process is not killed.
            activity.finishErrorFlow("WebFlowService.internal.error")
            return true
        }

        fun revealWebView(webView: WebView?) {
            Log.d("EitriWebFlowActivity", "revealWebView() $webView")
            // onPageFinished can fire for a WebView that has since been replaced; only the
            // activity's current one may be revealed.
            if (activity.webView != webView) {
                Log.d("EitriWebFlowActivity", "revealWebView.discarding event (webview already changed) $webView")
                return
            }

            Log.d("EitriWebFlowActivity", "stopLoadingUI.start()")

            activity.loadingBar?.let {
                val drawable = it.getIndeterminateDrawable()
                if (drawable is AnimatedVectorDrawableCompat) {
                    // Clearing the callbacks before dropping the drawable stops the animation from
                    // calling back into a hidden bar.
                    drawable.clearAnimationCallbacks()
                }
                it.setIndeterminateDrawable(null)
                it.visibility = View.GONE
            }

            // The parent check means repeated page finishes add the WebView to the layout only
            // once; a height of 0 with weight 1 lets it fill the remaining space.
            if (webView != null && webView.parent == null) {
                activity.webView = webView

                activity.contentLayout?.addView(
                    webView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f
                    )
                );
            }
        }
}
