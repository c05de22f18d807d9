/*
 * Checks, requests and reads device location for the Eitri machine's current UI context. Both
 * permission methods first return UNAVAILABLE when location is off, then hand the chosen precision
 * to a check or request strategy. getCurrentLocation runs the check step itself, turns a
 * non-granted status into an exception, and only then asks the fused location provider for a
 * single fix. isGeolocationOn stores the system LocationManager in a field on every call before
 * reading it.
 */
package tech.pritafen.eitri.android.service

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.GeolocationCheckInput
import tech.pritafen.eitri.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.eitri.android.service.model.GeolocationRequestInput
import tech.pritafen.eitri.android.service.model.GeolocationResponse
import tech.pritafen.eitri.android.service.model.GeolocationStatus
import tech.pritafen.eitri.android.service.patterns.ApproximatePermissionCheckStrategy
import tech.pritafen.eitri.android.service.patterns.ApproximatePermissionRequestStrategy
import tech.pritafen.eitri.android.service.patterns.PrecisePermissionCheckStrategy
import tech.pritafen.eitri.android.service.patterns.PrecisePermissionRequestStrategy
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

/**
 * Holds no permission state of its own; every call reads the UI context again from superApp.
 */
class GeolocationService(
    val superApp: SuperApp
) {

    /**
     * Assigned inside isGeolocationOn before it is read, so it is never touched uninitialized.
     */
    private lateinit var locationManager: LocationManager

    /**
     * A null input or a null precision falls back to precise.
     */
    suspend fun checkPermission(input: GeolocationCheckInput?): GeolocationResponse {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
        val permissionAsked = input?.precision ?: GeolocationPrecisionTypes.precise
        // Location counts as on if either the GPS or the network provider reports enabled.
        if(!(isGeolocationOn(LocationManager.GPS_PROVIDER) || isGeolocationOn(LocationManager.NETWORK_PROVIDER))) {
            return GeolocationResponse(GeolocationStatus.UNAVAILABLE, null)
        }

        // Any value other than approximate, precise included, goes to the precise check strategy.
        return if(permissionAsked == GeolocationPrecisionTypes.approximate) {
            ApproximatePermissionCheckStrategy().handlePermissionRequest(ctx, permissionAsked)
        } else {
            PrecisePermissionCheckStrategy().handlePermissionRequest(ctx, permissionAsked)
        }
    }

    suspend fun requestPermission(input: GeolocationRequestInput?): GeolocationResponse {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
        val permissionAsked = input?.precision ?: GeolocationPrecisionTypes.precise
        if(!(isGeolocationOn(LocationManager.GPS_PROVIDER) || isGeolocationOn(LocationManager.NETWORK_PROVIDER))) {
            return GeolocationResponse(GeolocationStatus.UNAVAILABLE, null)
        }

        // Here the order is reversed: only precise picks the precise strategy, and every other
        // value goes to the approximate one.
        return when (permissionAsked) {
            GeolocationPrecisionTypes.precise -> PrecisePermissionRequestStrategy().handlePermissionRequest(ctx, permissionAsked)
            else -> ApproximatePermissionRequestStrategy().handlePermissionRequest(ctx, permissionAsked)
        }
    }

    /**
     * The permission lint is suppressed because the checkPermission call below gates the location
     * call at runtime.
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(): Map<String, Double> {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext()
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx)

        // For example, SDK 28 checks precise and SDK 29 or higher checks approximate, so on newer
        // devices a coarse-only grant is enough.
        var requiredPrecision = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            GeolocationPrecisionTypes.precise
        } else {
            GeolocationPrecisionTypes.approximate
        }

        val input = GeolocationCheckInput(precision = requiredPrecision)

        val geolocationStatus = this.checkPermission(input)
        // Identity comparison works because the status values are compared by reference.
        if(geolocationStatus.status === GeolocationStatus.UNAVAILABLE) {
            throw Exception("Eitri.PermissionError.locationNotEnable")
        }

        // Any status other than GRANTED, including statuses not handled above, throws with the
        // permission key.
        if(geolocationStatus.status !== GeolocationStatus.GRANTED) {
            throw Exception("Eitri.PermissionError.permissionNotGranted")
        }

        // Granularity follows whichever permission level was granted, so the fix may be coarse.
        val currentLocationRequest = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
            .build()

        // Suspends until the task calls back, and the continuation is resumed exactly once on each
        // path.
        return suspendCoroutine { continuation ->
            fusedLocationClient.getCurrentLocation(currentLocationRequest, null)
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        continuation.resume(
                            mapOf(
                                "latitude" to location.latitude,
                                "longitude" to location.longitude
                            )
                        )
                    } else {
                        // The task can succeed with a null Location, for example when no fix is
                        // obtained, and that case is turned into an error here.
                        continuation.resumeWithException(Exception("Eitri.GeolocationService.cannot.get.location"))
                    }
                }
                .addOnFailureListener {
                    // The provider's own exception is replaced with a fixed message key.
                    continuation.resumeWithException(Exception("Eitri.GeolocationService.error.getting.location"))
                }
        }
    }

    /**
     * From API 28 on, providerType is ignored and the device-wide location switch is returned, so
     * the GPS and network checks give the same answer.
     */
    private fun isGeolocationOn(providerType: String): Boolean {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext()
        locationManager = ContextCompat.getSystemService(ctx, LocationManager::class.java) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled
        }

        return locationManager.isProviderEnabled(providerType)
    }
}
