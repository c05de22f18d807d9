package tech.pritafen.eitri.android.internal;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CancellableContinuationImpl;

import tech.eitri.android.contracts.ActivityResultHandler;

/**
 * Unregisters its activity result handler, then resumes the continuation with the returned data
 * URI when the result is OK, or with null otherwise.
 */
public final class ActivityResultInvoker implements Function2 {

    public final ActivityResultHandler handler;

    public final int requestCode;

    public final CancellableContinuationImpl continuation;

    public ActivityResultInvoker(@NonNull ActivityResultHandler handler, int requestCode, @NonNull CancellableContinuationImpl continuation) {
        super();
        this.handler = handler;
        this.requestCode = requestCode;
        this.continuation = continuation;
    }

    @Override
    @Nullable
    public Object invoke(@NonNull Object rawResultCode, @Nullable Object rawIntent) {
        // -1 is Activity.RESULT_OK.
        int resultCode = ((Number) rawResultCode).intValue();
        Intent intent = (Intent) rawIntent;
        // Unregistered for every result code, so the handler fires only once per request code.
        this.handler.unregisterActivityResultHandler(this.requestCode);
        CancellableContinuationImpl cancellableContinuation = this.continuation;
        if (resultCode == -1) {
            Result.Companion companion = Result.Companion;
            // An OK result with no intent or data also resumes with null, the same value a cancel
            // produces.
            cancellableContinuation.resumeWith(Result.constructor_impl(intent != null ? intent.getData() : null));
        } else {
            Result.Companion companion = Result.Companion;
            cancellableContinuation.resumeWith(Result.constructor_impl(null));
        }
        return Unit.INSTANCE;
    }
}
