/*
 * Gives the close circle its look: an oval background, whose outline the parent's clip uses to
 * round the view, and from API 23 a ripple foreground masked by the same oval.
 */
package tech.pritafen.eitri.android.internal;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import tech.pritafen.eitri.android.views.EitriWebFlowActivity;

/**
 * A circular button with a translucent dark fill and an opaque white ring; from API 23 the whole
 * circle also draws the touch ripple.
 */
public final class RippleCircleButton extends ClickableCircleView {

    public RippleCircleButton(
            @NonNull EitriWebFlowActivity activity,
            @NonNull Function0<Unit> onClick) {
        // -1 is passed as size, which CrossIconView then uses as its paint color.
        super(activity, -1, onClick);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(-1154272461);
        // The ring is 1.8dp wide, which is 5px at density 3.0 after rounding 5.4.
        shape.setStroke(MathKt.roundToInt(1.8f * activity.getResources().getDisplayMetrics().density), Color.WHITE);
        setBackground(shape);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The oval doubles as the ripple mask, so the ripple stays inside the circle.
        setForeground(new RippleDrawable(
                ColorStateList.valueOf(872415231), null, shape));
    }
}
