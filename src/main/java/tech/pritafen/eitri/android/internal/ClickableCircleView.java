/*
 * Builds a circular close button. The frame is fixed at 40dp square, raised by 4dp of elevation
 * and clipped to the outline of whatever background a subclass sets, and it holds a CrossIconView;
 * each click calls the supplied function.
 */
package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import tech.pritafen.eitri.android.views.EitriWebFlowActivity;

/**
 * A 40dp clickable, elevated frame clipped to its background outline, holding a cross icon.
 * Clicks invoke the given callback.
 */
public class ClickableCircleView extends FrameLayout {

    public final int size;

    @NonNull
    public final Function0 onClick;

    @NonNull
    public final CrossIconView content;

    public ClickableCircleView(@NonNull EitriWebFlowActivity activity, int size, @NonNull Function0<Unit> onClick) {
        super(activity);
        // size must be assigned before the CrossIconView is built, because that constructor reads
        // it for the icon's paint color.
        this.size = size;
        this.onClick = onClick;
        this.content = new CrossIconView(this, activity);
        this.setupView(activity);
    }

    private final void setupView(Context context) {
        LinkedHashMap entries = ViewRegistry.entries;
        // The outer size is always 40dp converted to pixels and rounded, whatever the size
        // parameter; at density 2.0 that is 80px square, with 8px of elevation.
        int outerSize = MathKt.roundToInt(40 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(outerSize, outerSize));
        addView(this.content);
        setElevation(MathKt.roundToInt(4.0f * context.getResources().getDisplayMetrics().density));
        // BACKGROUND makes the outline follow the background drawable, so the clip has no round
        // shape until a background is set.
        setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        setClipToOutline(true);
        setClickable(true);
        setFocusable(true);
        setOnClickListener((v) -> invokeClick(this, v));
    }

    public static final void invokeClick(ClickableCircleView circle, View view) {
        circle.onClick.invoke();
    }
}
