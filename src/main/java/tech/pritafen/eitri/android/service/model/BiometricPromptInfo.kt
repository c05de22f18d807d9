/*
 * Mutable holder for the texts a biometric prompt shows; each may be null.
 */
package tech.pritafen.eitri.android.service.model

data class BiometricPromptInfo(var title: String?, var subtitle: String?, var cancelButton: String?)
