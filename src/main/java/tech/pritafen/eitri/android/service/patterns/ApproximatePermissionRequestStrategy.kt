/*
 * Prompts for the single permission of the asked precision through the activity's
 * requestPermission launcher and suspends until the result map arrives, then maps that result to a
 * GeolocationResponse. Success is judged only by the approximate permission's entry. On a denial,
 * ActivityCompat's rationale answer separates DENIED from BLOCKED.
 */
package tech.pritafen.eitri.android.service.patterns

import androidx.core.app.ActivityCompat
import tech.pritafen.eitri.android.service.model.GeolocationDetails
import tech.pritafen.eitri.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.eitri.android.service.model.GeolocationResponse
import tech.pritafen.eitri.android.service.model.GeolocationStatus
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class ApproximatePermissionRequestStrategy : GeolocationPermissionRequestStrategy {
    override suspend fun handlePermissionRequest(
        activity: EitriAppBasePlayerActivity, permissionAsked: GeolocationPrecisionTypes
    ): GeolocationResponse {
        val requestPermissionLauncher = activity.requestPermission(
            listOf(permissionAsked.androidPermission)
        )

        val permissionsStatus = requestPermissionLauncher()
        // A missing entry counts as not granted, so a result map without the approximate key
        // always leads to DENIED or BLOCKED.
        val approximateLocationAllowed =
            permissionsStatus[GeolocationPrecisionTypes.approximate.androidPermission] ?: false

        return when {
            // Precision is always reported as approximate here, even if a precise grant is also
            // held, unlike the approximate check strategy.
            approximateLocationAllowed -> {
                GeolocationResponse(
                    status = GeolocationStatus.GRANTED,
                    details = GeolocationDetails(
                        precision = GeolocationPrecisionTypes.approximate
                    )
                )
            }

            !approximateLocationAllowed && ActivityCompat.shouldShowRequestPermissionRationale(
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
