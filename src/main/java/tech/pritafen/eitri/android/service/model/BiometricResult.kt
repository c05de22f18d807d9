/*
 * Two-value outcome of a biometric check: success or failure.
 */
package tech.pritafen.eitri.android.service.model

enum class BiometricResult {
    SUCCESS, FAILURE
}
