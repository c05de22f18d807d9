/*
 * Draws a round close button whose tap calls the onCloseClick callback. A 40dp oval with a
 * translucent dark fill and a white rim holds a CrossView that paints an X. The same
 * circleBackground drawable serves as the background, the outline for shadow and clipping, and the
 * ripple mask, so all three keep one oval shape.
 */
package tech.pritafen.eitri.android.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import tech.pritafen.eitri.android.utils.ThemeUtils

class CloseButtonView(context: Context, private val onCloseClick: () -> Unit) : FrameLayout(context) {

    private val crossView: CrossView = CrossView(context)
    /**
     * Shared by the background and the ripple mask below, so changing its shape or size changes
     * both.
     */
    private val circleBackground = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#bb333333"))
        setStroke(ThemeUtils.dpToPx(context, 1.8f), Color.WHITE)
    }

    inner class CrossView(context: Context) : View(context) {
        private val paint = Paint().apply {
            color = Color.WHITE
            strokeWidth = ThemeUtils.dpToPx(context, 1.5f).toFloat()
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        init {
            // This resolves to FrameLayout's LayoutParams, so the margins apply inside the button:
            // 10dp on each side of a 40dp button leaves a 20dp square for the cross.
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            ).apply {
                val dpMargin = ThemeUtils.dpToPx(context, 10)
                setMargins(dpMargin, dpMargin, dpMargin, dpMargin)
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Two diagonals across the view's own bounds, top-left to bottom-right and top-right
            // to bottom-left, form the X.
            canvas.drawLine(
                0f, 0f, width.toFloat(), height.toFloat(), paint
            )
            canvas.drawLine(
                width.toFloat(), 0f, 0f, height.toFloat(), paint
            )
        }
    }

    init {
        val size = ThemeUtils.dpToPx(context, 40)
        layoutParams = ViewGroup.LayoutParams(size, size)
        background = circleBackground
        this.addView(crossView)
        elevation = ThemeUtils.dpToPx(context, 4).toFloat()
        // Taking the outline from the oval background makes the elevation shadow and the clipping
        // round rather than square.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        isClickable = true
        isFocusable = true
        foreground = createRippleDrawable()

        setOnClickListener {
            onCloseClick()
        }
    }


    private fun createRippleDrawable(): RippleDrawable {
        val rippleColor = ColorStateList.valueOf(Color.parseColor("#33FFFFFF"))
        return RippleDrawable(rippleColor, null, circleBackground)
    }

}
