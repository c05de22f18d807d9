/*
 * Input naming which location precision a geolocation request asks for.
 */
package tech.pritafen.eitri.android.service.model

data class GeolocationRequestInput(
    val precision: GeolocationPrecisionTypes
)
