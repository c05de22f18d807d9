/*
 * Asks the biometric manager whether strong biometrics can authenticate and maps the returned
 * status to a BiometricCheckStatus wrapped in an output object. The context comes from the machine
 * registered under the controller's instance id. The controller is held weakly, so a check made
 * after it has been collected throws instead of keeping it alive.
 */
package tech.pritafen.eitri.android.internal;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import tech.pritafen.eitri.android.service.model.BiometricCheckStatus;
import tech.pritafen.eitri.android.service.model.BiometricCheckStatusOutput;

/**
 * Reports whether strong biometric authentication can run on this device.
 */
public final class BiometricChecker {

    public final WeakReference superAppRef;

    public Executor executor;

    public BiometricPrompt biometricPrompt;

    public BiometricPrompt.PromptInfo promptInfo;

    public BiometricChecker(@NonNull SuperAppController superApp) {
        this.superAppRef = new WeakReference(superApp);
    }

    @NonNull
    public final BiometricCheckStatusOutput checkStatus() {
        try {
            SuperAppController superApp = (SuperAppController) this.superAppRef.get();
            if (superApp == null) {
                // This is a plain checked Exception; it leaves the method unchecked through
                // sneakyThrow below.
                throw new Exception("SuperApp.instance.disposed");
            }
            // Only the BIOMETRIC_STRONG authenticator class is queried; weaker classes and device
            // credentials are not part of this check.
            int status = BiometricManager.from(MachineRegistry.machineManager
                    .getOrCreateContext(superApp.instanceId).getContext())
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // Mapping by raw status: -2 and 12 give NOT_SUPPORTED, 0 gives AVAILABLE, and 15, 1,
            // 11 and every other value give UNAVAILABLE. For example, a status of 11 passes the
            // first four tests and returns UNAVAILABLE at the 11 branch.
            if (status != -2) {
                if (status != 15) {
                    if (status != 0) {
                        if (status != 1) {
                            if (status != 11) {
                                if (status != 12) {
                                    return new BiometricCheckStatusOutput(null,
                                            BiometricCheckStatus.UNAVAILABLE, 1, null);
                                }
                                return new BiometricCheckStatusOutput(null,
                                        BiometricCheckStatus.NOT_SUPPORTED, 1, null);
                            }
                            return new BiometricCheckStatusOutput(null,
                                    BiometricCheckStatus.UNAVAILABLE, 1, null);
                        }
                        return new BiometricCheckStatusOutput(null,
                                BiometricCheckStatus.UNAVAILABLE, 1, null);
                    }
                    return new BiometricCheckStatusOutput(null,
                            BiometricCheckStatus.AVAILABLE, 1, null);
                }
                return new BiometricCheckStatusOutput(null,
                        BiometricCheckStatus.UNAVAILABLE, 1, null);
            }
            return new BiometricCheckStatusOutput(null,
                    BiometricCheckStatus.NOT_SUPPORTED, 1, null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable is rethrown unchanged. The RuntimeException
        // return type only lets callers write throw sneakyThrow(...), so the compiler treats that
        // path as ending.
        throw (T) thrown;
    }
}
