/*
 * Keeps an AnimatedVectorDrawableCompat looping once this callback is registered on it: every end
 * event starts that drawable again.
 */
package tech.pritafen.eitri.android.internal;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

/**
 * Restarts the animated drawable whenever its animation ends, so it loops.
 */
public final class AnimationLoopCallback extends Animatable2Compat.AnimationCallback {

    @NonNull
    public final AnimatedVectorDrawableCompat drawable;

    public AnimationLoopCallback(@NonNull AnimatedVectorDrawableCompat drawable) {
        super();
        this.drawable = drawable;
    }

    @Override
    public void onAnimationEnd(@Nullable Drawable drawable) {
        // Restarts the drawable stored at construction and ignores the argument, so the loop only
        // runs for the drawable passed to the constructor.
        this.drawable.start();
    }
}
