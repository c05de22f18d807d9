/*
 * Reports whether strong biometrics, optionally with the device credential, can be used, and runs
 * a BiometricPrompt whose callbacks are turned into a suspending result. authenticate first calls
 * checkStatus with the same authenticators the prompt will allow. Only AVAILABLE goes on to
 * showBiometricDialog, and every other status comes back as FAILURE along with that status. The
 * dialog needs a title, subtitle and cancelButton plus a current fragment from the machine
 * context. The executor, prompt and prompt info are kept in fields that each showBiometricDialog
 * call overwrites.
 */
package tech.pritafen.eitri.android.service

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.eitri.android.EitriMachineContext
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.BiometricAuthenticateInput
import tech.pritafen.eitri.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.eitri.android.service.model.BiometricCheckStatus
import tech.pritafen.eitri.android.service.model.BiometricCheckStatusOutput
import tech.pritafen.eitri.android.service.model.BiometricResult

class BiometricService(
    val superApp: SuperApp
) {
    /**
     * Assigned in showBiometricDialog before the prompt is built. It is read only after that
     * assignment.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * Maps canAuthenticate codes onto three statuses. No hardware or unsupported gives
     * NOT_SUPPORTED, and success gives AVAILABLE. Every other code, including none enrolled,
     * security update required and unknown codes, gives UNAVAILABLE.
     */
    fun checkStatus(authenticators: Int = BIOMETRIC_STRONG): BiometricCheckStatusOutput {
        val contextManager = this.superApp.getEitriMachineContext()
        val biometricManager = BiometricManager.from(
            contextManager.getAndroidContext()
        )
        // BIOMETRIC_STRONG unless authenticate asks with the device credential fallback too.
        return when (biometricManager.canAuthenticate(
            authenticators
        )) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricCheckStatusOutput(status = BiometricCheckStatus.AVAILABLE)

            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> BiometricCheckStatusOutput(status = BiometricCheckStatus.NOT_SUPPORTED)

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BiometricCheckStatusOutput(status = BiometricCheckStatus.NOT_SUPPORTED)
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
            else -> BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
        }
    }

    suspend fun authenticate(
        input: BiometricAuthenticateInput
    ): BiometricAuthenticateOutput {
        val context = this.superApp.getEitriMachineContext()
        // Checking with DEVICE_CREDENTIAL included lets a device that has a screen lock but no
        // enrolled biometric report AVAILABLE when the fallback is requested.
        val checkStatus = this.checkStatus(
            if (input.useDevicePasswordAsFallback == true) BIOMETRIC_STRONG or DEVICE_CREDENTIAL else BIOMETRIC_STRONG
        )
        return when (checkStatus.status) {
            BiometricCheckStatus.AVAILABLE -> {
                this.showBiometricDialog(input, context)
            }

            else -> {
                // Returns FAILURE with the status, which tells unusable hardware apart from a
                // prompt the user did not pass.
                BiometricAuthenticateOutput(
                    BiometricResult.FAILURE, checkStatus.status
                )
            }
        }
    }

    private suspend fun showBiometricDialog(
        input: BiometricAuthenticateInput,
        context: EitriMachineContext
    ): BiometricAuthenticateOutput {
        // The continuation is resumed from onAuthenticationError or
        // onAuthenticationSucceeded, and only while it is still active,
        // since resuming it a second time would crash.
        return suspendCancellableCoroutine { continuation ->
            val promptInput = input.android
            val title = promptInput?.promptInfo?.title
            val subtitle = promptInput?.promptInfo?.subtitle
            val cancelButton = promptInput?.promptInfo?.cancelButton
            // All three prompt texts must be present. cancelButton is required even in fallback
            // mode, where it is never shown.
            if (promptInput != null && title != null && subtitle != null && cancelButton != null) {
                val biometricPromptBuilder = BiometricPrompt.PromptInfo.Builder()
                // Uses the main executor, so the authentication callbacks run on the UI thread.
                this.executor = androidx.core.content.ContextCompat.getMainExecutor(
                    context.getAndroidContext()
                )
                biometricPromptBuilder.setTitle(
                    title
                )
                biometricPromptBuilder.setSubtitle(
                    subtitle
                )
                // When DEVICE_CREDENTIAL is allowed, no negative button is set, because the
                // androidx builder rejects negative text in that mode.
                if (input.useDevicePasswordAsFallback == true) {
                    biometricPromptBuilder.setAllowedAuthenticators(
                        BIOMETRIC_STRONG or DEVICE_CREDENTIAL
                    )
                } else {
                    biometricPromptBuilder.setAllowedAuthenticators(
                        BIOMETRIC_STRONG
                    )
                    // Without DEVICE_CREDENTIAL, build() throws unless negative button text is
                    // set, so this call has to stay in this branch.
                    biometricPromptBuilder.setNegativeButtonText(
                        cancelButton
                    )
                }
                this.promptInfo = biometricPromptBuilder.build()
                // Both callbacks share this one output object and fill it in just before they
                // resume.
                val authenticateOutput = BiometricAuthenticateOutput()
                context.currentFragment?.let {
                    this.biometricPrompt = BiometricPrompt(
                        it,
                        this.executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationError(
                                errorCode: Int,
                                errString: CharSequence
                            ) {
                                super.onAuthenticationError(errorCode, errString)
                                if (!continuation.isActive) {
                                    return
                                }
                                authenticateOutput.result = BiometricResult.FAILURE
                                // Cancel-button presses, lockouts and dismissals arrive here as
                                // errors, so they report FAILURE with the system's message as
                                // detail.
                                authenticateOutput.detail = errString
                                continuation.resume(authenticateOutput)
                            }

                            override fun onAuthenticationSucceeded(
                                result: BiometricPrompt.AuthenticationResult
                            ) {
                                super.onAuthenticationSucceeded(result)
                                if (!continuation.isActive) {
                                    return
                                }
                                authenticateOutput.result = BiometricResult.SUCCESS
                                continuation.resume(
                                    authenticateOutput,
                                )
                            }

                            // A single rejected attempt keeps the prompt open, so the coroutine
                            // stays suspended until a success or a terminal error arrives.
                            override fun onAuthenticationFailed() {
                                super.onAuthenticationFailed()
                            }
                        })
                } ?: run {
                    // Without a fragment to host it there is no prompt, and an earlier call's
                    // prompt would resume that call's continuation instead of this one.
                    continuation.resumeWithException(Exception("android.ui.context.not.found"))
                    return@suspendCancellableCoroutine
                }
                // Shows the prompt. From here on, the coroutine resumes only through the callbacks
                // above.
                this.biometricPrompt.authenticate(
                    this.promptInfo
                )
            } else {
                // Fails before any prompt is built when the android prompt info or one of its
                // three texts is null.
                continuation.resumeWithException(
                    Exception(
                        "BiometricsServiceError.promptInputRequired"
                    )
                )
            }
        }
    }
}
