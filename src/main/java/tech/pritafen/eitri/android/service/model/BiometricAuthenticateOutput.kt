/*
 * Holds a biometric outcome as a result plus an untyped detail, both null by default.
 */
package tech.pritafen.eitri.android.service.model

data class BiometricAuthenticateOutput(
    var result: BiometricResult? = null,
    var detail: Any? = null,
)
