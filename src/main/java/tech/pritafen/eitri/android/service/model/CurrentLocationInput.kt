/*
 * Input telling a current-location lookup whether to ask for high accuracy.
 */
package tech.pritafen.eitri.android.service.model

data class CurrentLocationInput(
    val enableHighAccuracy: Boolean
)
