/*
 * Reports the current location grants for a precise request without prompting and grades them into
 * four outcomes. When both approximate and precise are held, the result is GRANTED with precise
 * precision. When only approximate is held, it is LIMITED with approximate precision. When neither
 * is held, ActivityCompat's rationale answer for the asked permission splits DENIED from BLOCKED.
 */
package tech.pritafen.eitri.android.service.patterns

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import tech.pritafen.eitri.android.service.model.GeolocationDetails
import tech.pritafen.eitri.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.eitri.android.service.model.GeolocationResponse
import tech.pritafen.eitri.android.service.model.GeolocationStatus
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class PrecisePermissionCheckStrategy() : GeolocationPermissionCheckStrategy {
    override suspend fun handlePermissionRequest(
        activity: EitriAppBasePlayerActivity,
        permissionAsked: GeolocationPrecisionTypes
    ): GeolocationResponse {
        // Both grants are read up front because every branch below tests a combination of them.
        val approximateLocationAllowed = ContextCompat.checkSelfPermission(
            activity,
            GeolocationPrecisionTypes.approximate.androidPermission
        ) == PackageManager.PERMISSION_GRANTED

        val fineLocationAllowed = ContextCompat.checkSelfPermission(
            activity,
            GeolocationPrecisionTypes.precise.androidPermission
        ) == PackageManager.PERMISSION_GRANTED

        return when {
            fineLocationAllowed && approximateLocationAllowed -> {
                GeolocationResponse(
                    status = GeolocationStatus.GRANTED,
                    details = GeolocationDetails(
                        precision = GeolocationPrecisionTypes.precise
                    )
                )
            }

            // LIMITED still carries details, naming approximate as the precision available.
            !fineLocationAllowed && approximateLocationAllowed -> {
                GeolocationResponse(
                    status = GeolocationStatus.LIMITED,
                    details = GeolocationDetails(
                        precision = GeolocationPrecisionTypes.approximate
                    )
                )
            }

            // Precise held without approximate fails every earlier branch and this one, so that
            // combination always ends in BLOCKED regardless of the rationale answer.
            !approximateLocationAllowed && !fineLocationAllowed && ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permissionAsked.androidPermission
            ) -> {
                GeolocationResponse(
                    status = GeolocationStatus.DENIED,
                    details = null
                )
            }

            else -> {
                GeolocationResponse(
                    status = GeolocationStatus.BLOCKED,
                    details = null
                )
            }
        }
    }
}
