package tech.pritafen.eitri.android.service.model

/**
 * Where location access stands: GRANTED, LIMITED (approximate only), DENIED (can be asked
 * again), BLOCKED (the system won't ask again) or UNAVAILABLE (location is off).
 */
enum class GeolocationStatus {
    GRANTED,
    LIMITED,
    DENIED,
    BLOCKED,
    UNAVAILABLE,
}
