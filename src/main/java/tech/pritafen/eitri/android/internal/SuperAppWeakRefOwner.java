/*
 * Stores the controller behind a raw WeakReference; readers must cast the result of get() and
 * handle null.
 */
package tech.pritafen.eitri.android.internal;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public final class SuperAppWeakRefOwner {

    public final WeakReference superAppRef;

    public SuperAppWeakRefOwner(@NonNull tech.pritafen.eitri.android.internal.SuperAppController superApp) {
        this.superAppRef = new WeakReference(superApp);
    }
}
