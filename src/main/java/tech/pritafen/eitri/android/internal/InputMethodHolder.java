/*
 * Keeps a MachineLoader through a weak reference, so it can still be collected. The
 * inputMethodManager field starts null until it is assigned.
 */
package tech.pritafen.eitri.android.internal;

import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

public final class InputMethodHolder {

    public final WeakReference<MachineLoader> superAppRef;

    public InputMethodManager inputMethodManager;

    public InputMethodHolder( MachineLoader superApp) {
         super();
         this.superAppRef = new WeakReference<>(superApp);
      }
}
