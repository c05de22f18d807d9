/*
 * Draws a small red badge with bold white text centered in it. Texts of up to two characters get a
 * circle, and longer texts get a pill-shaped rounded rectangle. The text is fixed at construction
 * and measured once into textBounds. onMeasure uses that measurement to size the view, and onDraw
 * uses it to center the glyphs vertically.
 */
package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import kotlin.math.MathKt;

public final class BadgeView extends View {
    public final String text;
    public final Paint textPaint;
    public final Paint backgroundPaint;
    public final Rect textBounds;
    public final RectF backgroundRect;

    public BadgeView( Context context,  String text) {
        super(context);
        this.text = text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The size is in sp, so it follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10.0F, this.getResources().getDisplayMetrics()));
        paint.setTextAlign(Align.CENTER);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        paint.setTypeface(typeface);
        this.textPaint = paint;
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.backgroundPaint.setColor(Color.RED);
        this.textBounds = new Rect();
        this.backgroundRect = new RectF();
        // For empty text, textBounds stays 0×0, so onMeasure sizes the badge from the padding
        // alone.
        if (this.text.length() > 0) {
            this.textPaint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
        }

    }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Short texts get a square badge, longer ones a pill sized to the text.
      int requiredHeight = this.textBounds.height() + MathKt.roundToInt((this.text.length() > 2 ? 8 : 14) * this.getContext().getResources().getDisplayMetrics().density);
      int finalHeight = resolveSize(requiredHeight, heightMeasureSpec);
      int requiredWidth = this.textBounds.width() + MathKt.roundToInt((this.text.length() > 2 ? 12 : 14) * this.getContext().getResources().getDisplayMetrics().density);
      // For texts of one or two characters, the width copies the resolved height and
      // widthMeasureSpec is ignored, so the view is square and the circle in onDraw fills it.
      int finalWidth = this.text.length() <= 2 ? finalHeight : resolveSize(requiredWidth, widthMeasureSpec);
      this.setMeasuredDimension(finalWidth, finalHeight);
   }

    @Override
    public final void onDraw( Canvas canvas) {
        super.onDraw(canvas);
        float centerX = (float)this.getWidth() / 2.0F;
        float centerY = (float)this.getHeight() / 2.0F;
        Log.d("BADGE", String.valueOf(centerY));
        if (this.text.length() <= 2) {
            // The radius is half the width. In the square case the circle touches all four edges,
            // and if a parent forces another size the circle follows the width.
            canvas.drawCircle(centerX, centerY, (float)this.getWidth() / 2.0F, this.backgroundPaint);
        } else {
            this.backgroundRect.set(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());
            // A corner radius of half the height makes both ends fully round.
            float radius = (float)this.getHeight() / 2.0F;
            canvas.drawRoundRect(this.backgroundRect, radius, radius, this.backgroundPaint);
        }

        // textBounds is measured from the baseline, so exactCenterY is negative for text above it.
        // With a top of -10 and a bottom of 0 it is -5, which puts the baseline at centerY+5 and
        // centers the glyph box.
        canvas.drawText(this.text, centerX, centerY - this.textBounds.exactCenterY(), this.textPaint);
    }
}
