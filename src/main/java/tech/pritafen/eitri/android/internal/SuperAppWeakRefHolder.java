/*
 * Keeps a typed weak reference to a SuperApp, so holding this object does not stop the SuperApp
 * from being collected.
 */
package tech.pritafen.eitri.android.internal;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tech.pritafen.eitri.android.SuperApp;

public final class SuperAppWeakRefHolder {

    public final WeakReference<SuperApp> superAppRef;

    public SuperAppWeakRefHolder(@NonNull SuperApp superApp) {
        this.superAppRef = new WeakReference<>(superApp);
    }
}
