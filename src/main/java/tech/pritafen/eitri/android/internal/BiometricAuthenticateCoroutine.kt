/*
 * Builds a biometric prompt from the caller's Android prompt texts and suspends the coroutine
 * until the prompt's callback resumes it. The executor, prompt info and prompt object are written
 * to the shared promptHolder in that order, because the prompt is built from the stored executor
 * and authenticate reads the stored info. Missing texts or a missing host screen end the call with
 * an exception before anything is shown.
 */
package tech.pritafen.eitri.android.internal

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException
import tech.pritafen.eitri.android.service.model.BiometricAuthenticateInput
import tech.pritafen.eitri.android.service.model.BiometricAuthenticateOutput

/**
 * Shows the biometric prompt and suspends until the user answers it.
 */
internal class BiometricAuthenticateCoroutine(
    private val input: BiometricAuthenticateInput,
    private val promptHolder: BiometricChecker,
    private val contextProvider: MachineContext
) {
    suspend fun authenticate(): BiometricAuthenticateOutput {
        return suspendCancellableCoroutine { continuation ->
            val title = input.android?.promptInfo?.title
            val subtitle = input.android?.promptInfo?.subtitle
            val cancel = input.android?.promptInfo?.cancelButton

            // All three texts are required even when the device-credential fallback leaves the
            // cancel text unused, so any null fails with promptInputRequired.
            if (title == null || subtitle == null || cancel == null || input.android?.promptInfo == null) {
                continuation.resumeWithException(Exception("BiometricsServiceError.promptInputRequired"))
            } else {
                val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
                // Set before the BiometricPrompt below is constructed, since that constructor
                // reads promptHolder.executor; callbacks then run on the main thread.
                promptHolder.executor =
                    ContextCompat.getMainExecutor(contextProvider.getAndroidContext())
                promptInfoBuilder?.setTitle(title)
                promptInfoBuilder?.setSubtitle(subtitle)

                val useDevicePasswordAsFallback =
                    input.useDevicePasswordAsFallback == true
                // A null flag counts as false; androidx.biometric rejects a negative button text
                // when device credentials are allowed, so the cancel text is set only in the
                // strong-biometric branch, where it is required.
                if (useDevicePasswordAsFallback) {
                    promptInfoBuilder?.setAllowedAuthenticators(
                        (BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    )
                } else {
                    promptInfoBuilder?.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    promptInfoBuilder?.setNegativeButtonText(cancel)
                }

                promptHolder.promptInfo = promptInfoBuilder.build()
                val output = BiometricAuthenticateOutput()

                val currentActivity =
                    contextProvider.pendingActivityRef.get() as EitriAppLoaderFragment?
                if (currentActivity != null) {
                    // The callback gets the continuation and output, so the coroutine resumes from
                    // there, not from this block.
                    promptHolder.biometricPrompt = BiometricPrompt(
                        currentActivity,
                        promptHolder.executor,
                        BiometricAuthCallback(continuation, output)
                    )
                } else {
                    // No screen to host the prompt; an earlier prompt would resume its own call.
                    continuation.resumeWithException(Exception("android.ui.context.not.found"))
                    return@suspendCancellableCoroutine
                }

                promptHolder.biometricPrompt.authenticate(promptHolder.promptInfo)
            }
        }
    }
}
