/*
 * Holds a biometric authentication request; the device-password fallback defaults to false and the
 * Android settings may be null.
 */
package tech.pritafen.eitri.android.service.model

data class BiometricAuthenticateInput(
    var useDevicePasswordAsFallback: Boolean? = false,
    var android: BiometricConfigs?,
)
