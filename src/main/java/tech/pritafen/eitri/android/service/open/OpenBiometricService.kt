package tech.pritafen.eitri.android.service.open

import java.lang.ref.WeakReference

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.BiometricAuthenticateInput
import tech.pritafen.eitri.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.eitri.android.service.model.BiometricCheckStatusOutput
import tech.pritafen.eitri.android.service.model.BiometricConfigs

/**
 * OpenBiometricService is responsible for handling biometric authentication
 * related tasks such as checking the biometric status of the device,
 * and handling the authentication process.
 * It also provides a factory method to create an instance of the service.
 */
class OpenBiometricService : EitriOpenService() {
    /**
     * This method is responsible for checking the biometric sensor status.
     * @return The biometric status of the device.
     */
    fun checkStatus(): BiometricCheckStatusOutput {
        return this.requireSuperApp().superAppService.biometricService.checkStatus()
    }

    /**
     * Authenticates the user using biometric information such as fingerprint or facial recognition.
     *
     * @param inputData The input data for the biometric authentication.
     * @return The result of the biometric authentication.
     */
    suspend fun authenticate(
        inputData: OpenBiometricAuthenticateInput
    ): BiometricAuthenticateOutput {
        // Maps the public input to the internal model: promptInfo is wrapped in BiometricConfigs,
        // and a null fallback is passed on unchanged.
        val input = BiometricAuthenticateInput(
            useDevicePasswordAsFallback = inputData.useDevicePasswordAsFallback,
            android = BiometricConfigs(promptInfo = inputData.promptInfo)
        )
        // A collected SuperApp makes this throw "invalid.eitri.machine" instead of
        // authenticating.
        return this.requireSuperApp().superAppService.biometricService.authenticate(input)
    }

    companion object {
        /**
         * Factory method to create an instance of OpenBiometricService.
         *
         * @return An instance of OpenBiometricService.
         */
        internal fun make(superApp: SuperApp): OpenBiometricService {
            // This service holds only a weak reference, so it does not keep the SuperApp
            // alive. Once the loader is collected, every call fails.
            return OpenBiometricService().apply {
                this.superApp = WeakReference(superApp)
            }
        }
    }
}
