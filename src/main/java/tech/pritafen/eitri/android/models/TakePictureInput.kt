/*
 * Carries a nullable quality value as a single-field data class, with value equality.
 */
package tech.pritafen.eitri.android.models

data class TakePictureInput(val quality: Float?)
