/*
 * Kind of biometric authentication; only one constant is declared.
 */
package tech.pritafen.eitri.android.service.model

enum class BiometricType {
    Biometric
}
