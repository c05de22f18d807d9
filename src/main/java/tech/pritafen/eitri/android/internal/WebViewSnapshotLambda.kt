/*
 * Draws the runtime's web view into a new bitmap, and throws when the view reference is empty.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope

internal class WebViewSnapshotLambda(
    private val holder: EitriViewService,
    private val activity: Activity,
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        val web = holder.runtime().eitriView.webViewRef.get() as WebView?
            ?: throw Exception("eitriView.illegal.state")
        val topBarHeight = WindowUtils.getStatusBarHeight(activity.resources)
        val bitmapWidth = web.getWidth()
        // The status bar height is added, so a 1000-pixel view with a 60-pixel bar gives 1060
        // rows, and the view's drawing does not cover the last 60.
        val bitmapHeight = web.getHeight() + topBarHeight
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Shifting by the negative scroll offsets places the currently visible part of the page at
        // the bitmap's origin.
        canvas.translate(-web.getScrollX().toFloat(), -web.getScrollY().toFloat())
        web.draw(canvas)
        return bitmap
    }
}
