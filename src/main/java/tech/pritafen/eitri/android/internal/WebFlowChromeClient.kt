/*
 * Handles popup windows and window-close requests for EitriWebFlowActivity. onCreateWindow
 * replaces the visible WebView with a new popup that uses the same clients and settings.
 * onCloseWindow on the current WebView ends the activity with RESULT_OK and the recorded
 * navigations as JSON.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import tech.pritafen.eitri.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.eitri.android.service.model.WebFlowOutput
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriWebFlowActivity

class WebFlowChromeClient(
    val activity: EitriWebFlowActivity,
    val webView: WebView,
): WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        message: Message?
    ): Boolean {
        Log.d("EitriWebFlowActivity", "popup:onCreateWindow: Creating popup window")

        // The popup reuses the original WebView's clients below, so its navigation and window
        // events go through the same handlers.
        val popup = WebView(activity)
        popup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        popup.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            // A fixed default user agent is used when flowData is null or has no userAgent.
            userAgentString = activity.flowData?.userAgent
                ?: "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Safari/537.36"
            Log.d("EitriWebFlowActivity", "popup:userAgent: $userAgentString")
        }
        popup.webViewClient = webView.webViewClient
        popup.webChromeClient = webView.webChromeClient

        // installEventBridge is called inside the activity's scope, so it runs with access to that
        // activity.
        with(activity) { popup.installEventBridge() }

        // Swap the UI
        activity.contentLayout?.removeView(view)
        activity.showLoadingSpinner()

        // Passing the popup through the transport and sending the message lets WebView load the
        // new window's content into it; if message is null, nothing is routed.
        val transport = message?.obj as? WebView.WebViewTransport
        transport?.webView = popup
        message?.sendToTarget()

        // Making the popup the activity's webView lets onCloseWindow treat it as the current
        // window.
        activity.webView = popup
        activity.contentLayout?.addView(
            popup,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        Log.d("EitriWebFlowActivity", "popup:onCreateWindow:end")
        return true
    }

    override fun onCloseWindow(view: WebView?) {
        Log.d("EitriWebFlowActivity", "onCloseWindow: page requested close")
        super.onCloseWindow(view)

        // Closing a window other than the current one only removes its view and leaves the
        // activity running.
        if (view != null && view != activity.webView) {
            activity.contentLayout?.removeView(view)
            return
        }

        // The navigations are passed as a reversed view of recordedNavigations.
        val output = WebFlowOutput(activity.recordedNavigations.asReversed())
        val returnIntent = Intent()
        val result = WebFlowActivityResultExtraModel(
            success = true,
            webFlowOutput = output
        )
        // The result is stored as a Gson JSON string under EXTRA_WEB_FLOW_OUTPUT for the caller to
        // read.
        returnIntent.putExtra(
            "EXTRA_WEB_FLOW_OUTPUT",
            JsonUtils.baseGson.toJson(result)
        )
        Log.i("EitriWebFlowActivity", "finishSuccessFlow")
        activity.setResult(Activity.RESULT_OK, returnIntent)
        activity.finish()
    }
}
