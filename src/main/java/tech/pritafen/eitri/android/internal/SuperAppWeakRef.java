/*
 * Holds the controller only through a weak reference, so it can be collected; get() then returns
 * null.
 */
package tech.pritafen.eitri.android.internal;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public final class SuperAppWeakRef {

    public final WeakReference superAppRef;

    public SuperAppWeakRef(@NonNull tech.pritafen.eitri.android.internal.SuperAppController superApp) {
        this.superAppRef = new WeakReference(superApp);
    }
}
