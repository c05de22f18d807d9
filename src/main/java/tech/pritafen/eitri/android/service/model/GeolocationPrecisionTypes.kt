package tech.pritafen.eitri.android.service.model

import android.Manifest

/** The location precision a page asks about, by the names pages send, with the permission behind it. */
enum class GeolocationPrecisionTypes(val androidPermission: String) {
    precise(Manifest.permission.ACCESS_FINE_LOCATION),
    approximate(Manifest.permission.ACCESS_COARSE_LOCATION),
}
