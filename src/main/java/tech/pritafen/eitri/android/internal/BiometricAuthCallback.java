/*
 * Bridges BiometricPrompt callbacks to a suspended coroutine. The first error or success fills the
 * shared output object and resumes the continuation with it as a successful result, so callers
 * read the outcome from the output, not from an exception.
 */
package tech.pritafen.eitri.android.internal;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuationImpl;

import tech.pritafen.eitri.android.service.model.BiometricAuthenticateOutput;
import tech.pritafen.eitri.android.service.model.BiometricResult;

/**
 * Forwards the biometric result back to the suspended coroutine. Guarded by isActive so a late
 * callback does not resume a finished continuation.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {

    public final CancellableContinuationImpl continuation;

    public final BiometricAuthenticateOutput output;

    public BiometricAuthCallback(@NonNull CancellableContinuationImpl continuation, @NonNull BiometricAuthenticateOutput output) {
        super();
        this.continuation = continuation;
        this.output = output;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // Checked before the output is touched, so a callback after cancellation or after an
        // earlier resume neither changes the output nor resumes a second time.
        if (!this.continuation.isActive()) {
            return;
        }
        this.output.setResult(BiometricResult.FAILURE);
        // An error resumes normally, not exceptionally: the caller sees FAILURE with the system's
        // error text as detail.
        this.output.setDetail(errString);
        CancellableContinuationImpl cancellableContinuation = this.continuation;
        Result.Companion companion = Result.Companion;
        cancellableContinuation.resumeWith(Result.constructor_impl(this.output));
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (!this.continuation.isActive()) {
            return;
        }
        // On success only the result field changes; detail keeps whatever value it already had.
        this.output.setResult(BiometricResult.SUCCESS);
        CancellableContinuationImpl cancellableContinuation = this.continuation;
        Result.Companion companion = Result.Companion;
        cancellableContinuation.resumeWith(Result.constructor_impl(this.output));
    }
}
