/*
 * Watches global layout changes under the activity's content root and reports keyboard visibility
 * by comparing the root view's height with the visible window frame, measured in
 * density-independent units. The listener registers itself at construction, the first layout only
 * records a baseline, and detach() silences callbacks and unregisters.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver

/** Keyboard visibility listener */
internal class KeyboardVisibilityListener(
    activity: Activity,
    private var onToggle: ((isVisible: Boolean) -> Unit)?
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * The activity's content view must already be set, since the first child of the content frame
     * is the view observed.
     */
    private val rootView = (activity as android.app.Activity)
        .findViewById<ViewGroup>(android.R.id.content)
        .getChildAt(0)
    private var lastVisible: Boolean? = null
    private var firstRun = false
    private val density = (activity as android.content.Context)
        .resources.displayMetrics.density

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val rect = android.graphics.Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        // Example: root height 2400px, visible frame 1500px and density 3.0 give (2400 - 1500) / 3
        // = 300, which is above 200, so the keyboard counts as visible.
        val heightDiff = (rootView.rootView.height - (rect.bottom - rect.top)) / density
        val isVisible = heightDiff > 200

        // No event fires for the initial state, even when the keyboard is already open at the
        // first layout.
        if (!firstRun) {
            firstRun = true
            lastVisible = isVisible
            return
        }

        // An event fires only when the state flips. After detach() the null callback suppresses
        // further events.
        if (onToggle != null && lastVisible != isVisible) {
            lastVisible = isVisible
            onToggle?.invoke(isVisible)
        }
    }

    fun detach() {
        onToggle = null
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
