/*
 * Shows the error screen for an app run: the built-in layout with a retry button, or a custom view
 * from the super app's errorScreenGeneratorFunction when that function and a non-blank slug both
 * exist. The custom view replaces the children of root_layout inside the loader layout. retryFn is
 * set from outside; the built-in button reads it at click time, while the custom screen receives
 * the value held when it was built, so showCustomErrorScreen must run again to pass a later one.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.SuperApp

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import tech.pritafen.eitri.android.publicModels.EitriAppErrorContext
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.eitri_android.R

internal class EitriErrorFragment(
    private val app: SuperApp,
    val runInput: RunInput?,
) : Fragment() {

    private val tag: String = "EitriBottomTabView"
    var retryFn: (() -> Unit)? = null
    private lateinit var mainView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(tag, "EitriTabViewErrorFragment.onCreateView")

        val onAppEvent = app.errorScreenGeneratorFunction
        val slug = runInput?.slug

        // Inflated first because the custom path looks up root_layout inside this layout.
        mainView = inflater.inflate(R.layout.activity_eitri_app_loader, container, false)

        // A blank slug such as " " counts as missing and falls back to the built-in screen.
        if (onAppEvent == null || slug == null || slug.isBlank()) {
            val errorView = inflater.inflate(
                R.layout.activity_eitri_app_loader_error,
                container,
                false
            )
            // Replacing mainView makes the error layout the returned view, so a later
            // showCustomErrorScreen finds no root_layout there.
            mainView = errorView

            errorView.findViewById<Button>(R.id.retry_button)
                .setOnClickListener(::onRetryClicked)
        } else {
            Log.d(tag, "EitriTabViewErrorFragment.onCreateView has errorScreenGeneratorFunction")
            showCustomErrorScreen()
        }

        return mainView
    }

    fun showCustomErrorScreen() {
        val onAppEvent = app.errorScreenGeneratorFunction
        val slug = runInput?.slug

        // Checked again because onAppEvent and the slug are read afresh here. Before the view
        // exists there is nothing to replace; onCreateView shows the screen then.
        if (onAppEvent != null && slug != null && !slug.isBlank() && ::mainView.isInitialized) {
            Log.d(tag, "createCustomErrorScreen retry($retryFn)")

            val rootLayout = mainView.findViewById<RelativeLayout>(R.id.root_layout)
            val customView = onAppEvent(
                EitriAppErrorContext(slug, true),
                rootLayout,
                retryFn ?: { /* Do nothing */ },
                {
                    // no-op
                }
            )

            // Clearing first stops repeated calls from stacking custom views.
            rootLayout.removeAllViews()
            rootLayout.addView(customView)
        }
    }

    private fun onRetryClicked(view: View?) {
        Log.d(tag, "retryButton.action retryFn($retryFn)")
        retryFn?.invoke()
    }
}
