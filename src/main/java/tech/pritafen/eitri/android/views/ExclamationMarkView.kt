/*
 * Draws a light grey circle centred in the view with a dark "!" centred on it. The radius and text
 * size come from the view's width, so a view taller than it is wide leaves space above and below
 * the circle.
 */
package tech.pritafen.eitri.android.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class ExclamationMarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val circleColor = Color.parseColor("#EDEDED") // Specific color #EDEDED

    val textPaint = Paint().apply {
        color = Color.parseColor("#535353")
        textSize = 0f // Will be set in onDraw based on view size
        textAlign = Paint.Align.CENTER
    }

    companion object {
        /**
         * Shared by every instance and overwritten on each draw.
         */
        val backgroundPaint = Paint()
        val textBounds = Rect()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val centerX = viewWidth / 2
        val centerY = viewHeight / 2

        backgroundPaint.color = circleColor

        canvas.drawCircle(centerX, centerY, centerX, backgroundPaint)

        // Adjust text size to fit the view
        textPaint.textSize = viewWidth * 0.8f // 80% of the view width

        val text = "!"

        textPaint.getTextBounds(text, 0, text.length, textBounds)

        // Places the baseline so the glyph's bounds are centred vertically. With a height of 100
        // and a text height of 60, the baseline is at 80 and the mark spans 20 to 80.
        val textY = (viewHeight + textBounds.height()) / 2f

        canvas.drawText(text, centerX, textY, textPaint)
    }
}
