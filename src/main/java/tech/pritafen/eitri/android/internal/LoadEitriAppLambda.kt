/*
 * Runs the loading step of EitriAppLoaderFragment.loadEitriApp on the fragment's views: it
 * rebuilds the root layout, finds the WebView, applies the theme background and starts loading the
 * bootstrap URL. A failure to inflate or to find the WebView shows the error screen and ends the
 * body early, and invoke runs a fresh copy once without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.eitri_android.R

/** Continuation lambda for [EitriAppLoaderFragment.loadEitriApp] (2-arg suspend lambda). */
internal class LoadEitriAppLambda(
    val fragment: EitriAppLoaderFragment,
    val input: EitriAppLoaderInput,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    override fun invokeSuspend(o: Result<Any?>): Any? {
        // Set before any view work, so the input stays on the fragment even when a later step
        // shows the error screen.
        fragment.pendingInput = input
        val rootLayout = fragment.mainView.findViewById<RelativeLayout>(R.id.root_layout)
        // Clearing first keeps an earlier loader or error screen from staying stacked under the
        // new layout.
        rootLayout.removeAllViews()
        try {
            fragment.layoutInflater.inflate(R.layout.fragment_eitri_app_loader, rootLayout)
        } catch (e: Exception) {
            Log.e("EitriAppLoaderFragment", "WebView inflation failed in loadEitriApp", e)
            fragment.showErrorScreen()
            return Unit
        }
        val devChip = fragment.mainView.findViewById<AppCompatTextView>(R.id.dev_mode_ribbon)
        val fragmentInput = fragment.loaderInput
        // The ribbon shows only for workspace opens that also ask for the banner; otherwise it
        // keeps the visibility the layout gives it.
        if (fragmentInput.openType == EitriAppOpenType.WORKSPACE && fragmentInput.showWorkspaceBanner) {
            devChip?.visibility = View.VISIBLE
        }
        val webView = fragment.mainView.findViewById<WebView>(R.id.wv_eitri)
        if (webView == null) {
            Log.e("EitriAppLoaderFragment", "WebView not found after inflation")
            fragment.showErrorScreen()
            return Unit
        }
        fragment.webView = webView

        input.theme?.let { theme ->
            val themeColors = if (WindowUtils.isDarkMode(fragment.requireContext())) {
                theme.dark
            } else {
                theme.light
            }
            themeColors?.backgroundColor?.let { hex ->
                val color = WindowUtils.parseHexColor(hex)
                webView.setBackgroundColor(color)
                rootLayout.setBackgroundColor(color)
            }
        }

        fragment.showLoadingSpinner()
        // A null cookie is passed as an empty string.
        fragment.createWebView(input.bootstrapUrl, input.albCookie.orEmpty())
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Any?> =
        LoadEitriAppLambda(fragment, input, completion as Continuation<Any?>)

    /** Creates a copy bound to the given continuation and runs it. */
    override fun invoke(a1: Any?, a2: Any?): Any? {
        val lambda = create(a1, a2 as Continuation<*>) as LoadEitriAppLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
