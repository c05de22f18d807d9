/*
 * Lists the three states that a biometric availability check can report.
 */
package tech.pritafen.eitri.android.service.model

enum class BiometricCheckStatus {
    AVAILABLE,
    UNAVAILABLE,
    NOT_SUPPORTED,
}
