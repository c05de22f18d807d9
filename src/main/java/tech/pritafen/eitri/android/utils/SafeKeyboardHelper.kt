/*
 * Resizes the first child of the activity's content frame so that it ends at the bottom of the
 * visible window area while that area is more than a quarter shorter than the root view, as when a
 * soft keyboard is open, and gives it the full root height otherwise. Calling assistActivity
 * builds an instance whose init registers a global layout listener on that child. On each layout
 * pass the listener measures the visible frame and rewrites the child's FrameLayout height. The
 * new height is applied only when the measurement differs from the last one seen.
 */
package tech.pritafen.eitri.android.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * This class is responsible to resolve any scrolling issue when openning keyboard when user need to input a 
 * text element on some workspace application
 */
class SafeKeyboardHelper private constructor(activity: Activity) {
    companion object {
        /**
         * Call after the content view is set: init reads the content frame's first child and needs
         * its layout params to be FrameLayout.LayoutParams, or the cast fails. The instance is not
         * returned; the listener lambda keeps a reference to it.
         */
        fun assistActivity(activity: Activity) {
            SafeKeyboardHelper(activity)
        }
    }

    private val contentFirstChild: View
    private val frameLayoutParams: FrameLayout.LayoutParams
    private var previousUsableHeight: Int = 0

    init {
        val topContent: FrameLayout = activity.findViewById(android.R.id.content)!!
        contentFirstChild = topContent.getChildAt(0)

        contentFirstChild.viewTreeObserver.addOnGlobalLayoutListener {
            possiblyResizeChildOfContent()
        }

        frameLayoutParams = contentFirstChild.layoutParams as FrameLayout.LayoutParams
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()

        // requestLayout below triggers another global layout pass; this comparison makes that pass
        // a no-op and stops a resize loop.
        if (usableHeightNow != previousUsableHeight) {
            val rootViewHeight = contentFirstChild.rootView.height
            val heightDifference = rootViewHeight - usableHeightNow

            // Example: root 2000, visible bottom 1200, difference 800 > 500, so height becomes
            // 1200 plus the nav bar size, say 126, giving 1326. With a visible bottom of 1900 the
            // difference is 100, so height goes back to 2000.
            if (heightDifference > (rootViewHeight / 4)) {
                var newHeightToApply = usableHeightNow + getNavBarSize()
                if (newHeightToApply % 2 != 0) {
                    newHeightToApply++ // keep the applied height even
                }
                frameLayoutParams.height = newHeightToApply
            } else {
                frameLayoutParams.height = rootViewHeight
            }

            contentFirstChild.requestLayout()
            previousUsableHeight = usableHeightNow
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        contentFirstChild.getWindowVisibleDisplayFrame(r)
        // The bottom edge, not the frame's height, is used, so area above the visible frame such
        // as the status bar is counted as usable.
        return r.bottom
    }

    private fun getNavBarSize(): Int {
        val resources = contentFirstChild.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId)
        }
        return 0
    }
}
