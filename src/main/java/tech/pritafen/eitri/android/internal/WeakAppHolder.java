/*
 * Holds the loader weakly, so this object never keeps the loader alive.
 */
package tech.pritafen.eitri.android.internal;

import java.lang.ref.WeakReference;

public final class WeakAppHolder {
   public final WeakReference activityRef;

   public WeakAppHolder(MachineLoader loader) {
      this.activityRef = new WeakReference(loader);
   }
}
