/*
 * Details of a geolocation result, holding its precision type only.
 */
package tech.pritafen.eitri.android.service.model

data class GeolocationDetails(
    val precision: GeolocationPrecisionTypes
)
