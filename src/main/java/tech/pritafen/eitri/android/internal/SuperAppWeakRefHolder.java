package tech.pritafen.eitri.android.internal;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public final class SuperAppWeakRefHolder {

    public final WeakReference superAppRef;

    public SuperAppWeakRefHolder(@NonNull tech.pritafen.eitri.android.internal.SuperAppController superApp) {
        this.superAppRef = new WeakReference(superApp);
    }
}
