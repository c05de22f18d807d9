/*
 * An Animatable2Compat callback that holds one AnimatedVectorDrawableCompat and acts on
 * end-of-animation events.
 */
package tech.pritafen.eitri.android.internal;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

// Restarts the drawable whenever it ends so the animation loops
public final class LoopingAnimationCallback extends Animatable2Compat.AnimationCallback {
   public final AnimatedVectorDrawableCompat drawable;

   public LoopingAnimationCallback(AnimatedVectorDrawableCompat drawable) {
      super();
      this.drawable = drawable;
   }

   @Override
   public final void onAnimationEnd(Drawable drawable) {
      // The held drawable is the one restarted, not the argument. The callback only loops
      // correctly when it is registered on that same drawable.
      this.drawable.start();
   }
}
