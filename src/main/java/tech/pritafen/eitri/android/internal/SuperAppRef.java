/*
 * Keeps a MachineLoader through a weak reference, so this holder does not prevent its collection.
 */
package tech.pritafen.eitri.android.internal;

import java.lang.ref.WeakReference;

public final class SuperAppRef {

      public final WeakReference superAppRef;

      public SuperAppRef( MachineLoader superApp) {
         super();
         this.superAppRef = new WeakReference(superApp);
      }

}
