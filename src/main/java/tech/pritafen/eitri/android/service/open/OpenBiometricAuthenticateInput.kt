/*
 * Holds a biometric prompt plus a device-password fallback flag, which defaults to false but may
 * be null.
 */
package tech.pritafen.eitri.android.service.open

import tech.pritafen.eitri.android.service.model.BiometricPromptInfo

data class OpenBiometricAuthenticateInput(
    var useDevicePasswordAsFallback: Boolean? = false,
    var promptInfo: BiometricPromptInfo
)
