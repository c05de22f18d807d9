/*
 * Pairs a required check status with a biometric type that defaults to Biometric.
 */
package tech.pritafen.eitri.android.service.model

data class BiometricCheckStatusOutput(
    var type: BiometricType? = BiometricType.Biometric,
    var status: BiometricCheckStatus
)
