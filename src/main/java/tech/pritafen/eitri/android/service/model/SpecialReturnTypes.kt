/*
 * Declares an enum whose one and only constant is doNotAnswer.
 */
package tech.pritafen.eitri.android.service.model

enum class SpecialReturnTypes {
    doNotAnswer
}
