/*
 * Holds Android biometric settings as one required prompt description.
 */
package tech.pritafen.eitri.android.service.model

data class BiometricConfigs(
    var promptInfo: BiometricPromptInfo
)
