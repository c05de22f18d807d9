package tech.pritafen.eitri.android.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CancellableContinuation;

import tech.eitri.android.contracts.ActivityResultHandler;

/**
 * Unregisters its activity result handler, then resumes the continuation with the returned data
 * URI when the result is OK, or with null otherwise.
 */
public final class ActivityResultInvoker implements Function2<Integer, Intent, Unit> {

    public final ActivityResultHandler handler;

    public final int requestCode;

    public final CancellableContinuation<? super android.net.Uri> continuation;

    public ActivityResultInvoker(@NonNull ActivityResultHandler handler, int requestCode, @NonNull CancellableContinuation<? super android.net.Uri> continuation) {
        super();
        this.handler = handler;
        this.requestCode = requestCode;
        this.continuation = continuation;
    }

    @Override
    @Nullable
    public Unit invoke(@NonNull Integer rawResultCode, @Nullable Intent rawIntent) {
        int resultCode = rawResultCode;
        Intent intent = rawIntent;
        // Unregistered for every result code, so the handler fires only once per request code.
        this.handler.unregisterActivityResultHandler(this.requestCode);
        CancellableContinuation<? super android.net.Uri> cancellableContinuation = this.continuation;
        if (resultCode == Activity.RESULT_OK) {
            // An OK result with no intent or data also resumes with null, the same value a cancel
            // produces.
            // A successful Result is the plain value on the JVM.
            cancellableContinuation.resumeWith(intent != null ? intent.getData() : null);
        } else {
            cancellableContinuation.resumeWith(null);
        }
        return Unit.INSTANCE;
    }
}
