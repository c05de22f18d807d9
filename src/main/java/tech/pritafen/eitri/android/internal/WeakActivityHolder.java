/*
 * Keeps the loader through a weak reference, so holding this object does not keep the loader
 * alive.
 */
package tech.pritafen.eitri.android.internal;

import java.lang.ref.WeakReference;

public final class WeakActivityHolder {
   public final WeakReference activityRef;

   public WeakActivityHolder(MachineLoader loader) {
      this.activityRef = new WeakReference(loader);
   }
}
