/*
 * Pairs a geolocation status with its details, which may be null.
 */
package tech.pritafen.eitri.android.service.model

data class GeolocationResponse(
    val status: GeolocationStatus,
    val details: GeolocationDetails?
)
