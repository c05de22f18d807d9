/*
 * Input naming the location precision whose availability is being checked.
 */
package tech.pritafen.eitri.android.service.model

data class GeolocationCheckInput(
    val precision: GeolocationPrecisionTypes
)
