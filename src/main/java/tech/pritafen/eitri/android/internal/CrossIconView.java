package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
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

    /**
     * Built by ClickableCircleView after its size field is set, because the color is read from it
     * here.
     */
    public CrossIconView(@NonNull ClickableCircleView circle, @NonNull EitriWebFlowActivity activity) {
        super((Context) activity);
        Paint created = new Paint();
        Paint iconPaint = created;
        created.setColor(circle.size);
        // The stroke is 1.5dp rounded, e.g. density 2 gives 3 px.
        iconPaint.setStrokeWidth(MathKt.roundToInt(1.5f * ((Context) activity).getResources().getDisplayMetrics().density));
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        this.paint = iconPaint;
        // Fills the circle minus 10dp on each side; in a 40dp circle that leaves a 20dp square for
        // the cross.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        int margin = MathKt.roundToInt(10.0f * ((Context) activity).getResources().getDisplayMetrics().density);
        ((ViewGroup.MarginLayoutParams) params).setMargins(margin, margin, margin, margin);
        ((View) this).setLayoutParams(params);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Lines run corner to corner of this view, and the round caps extend half a stroke width
        // past each end.
        canvas.drawLine(0f, 0f, ((View) this).getWidth(), ((View) this).getHeight(), this.paint);
        canvas.drawLine(((View) this).getWidth(), 0f, 0f, ((View) this).getHeight(), this.paint);
    }
}
