/*
 * Draws an X inside ClickableCircleView. A round-capped stroke paint is built once in the
 * constructor, the view fills its parent minus a 10dp margin on every side, and onDraw strokes
 * both corner-to-corner diagonals of that inset area.
 */
package tech.pritafen.eitri.android.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import kotlin.math.MathKt;

import tech.pritafen.eitri.android.views.EitriWebFlowActivity;

/**
 * Draws the close mark as two round-capped diagonals stroked in the circle's icon color.
 */
public final class CrossIconView extends View {

    @NonNull
    public final Paint paint;

    public CrossIconView(@NonNull ClickableCircleView circle, @NonNull EitriWebFlowActivity activity) {
        super(activity);
        Paint iconPaint = new Paint();
        // The color is taken from the circle's size field, so it is fixed when this view is
        // created.
        iconPaint.setColor(circle.size);
        iconPaint.setStrokeWidth(MathKt.roundToInt(1.5f * activity.getResources().getDisplayMetrics().density));
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        this.paint = iconPaint;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // At density 2.0 the margin is 20px per side, leaving a 40px square inside an 80px circle,
        // with a 3px stroke.
        int margin = MathKt.roundToInt(10.0f * activity.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(0f, 0f, getWidth(), getHeight(), this.paint);
        canvas.drawLine(getWidth(), 0f, 0f, getHeight(), this.paint);
    }
}
