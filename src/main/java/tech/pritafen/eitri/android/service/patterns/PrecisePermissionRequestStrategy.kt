/*
 * Prompts for the asked permission together with the approximate one in a single launcher call,
 * suspends until the grant map returns, and grades it the same way as the precise check strategy.
 * Granting both yields GRANTED with precise precision, and granting only approximate yields
 * LIMITED. When neither is granted, ActivityCompat's rationale answer picks DENIED over BLOCKED.
 */
package tech.pritafen.eitri.android.service.patterns

import androidx.core.app.ActivityCompat
import tech.pritafen.eitri.android.service.model.GeolocationDetails
import tech.pritafen.eitri.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.eitri.android.service.model.GeolocationResponse
import tech.pritafen.eitri.android.service.model.GeolocationStatus
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class PrecisePermissionRequestStrategy : GeolocationPermissionRequestStrategy {
    override suspend fun handlePermissionRequest(
        activity: EitriAppBasePlayerActivity,
        permissionAsked: GeolocationPrecisionTypes
    ): GeolocationResponse {
        // Listing the approximate permission alongside the asked one lets the result map hold an
        // entry for it, which every branch below reads.
        val requestPermissionLauncher = activity.requestPermission(
            listOf(
                permissionAsked.androidPermission,
                GeolocationPrecisionTypes.approximate.androidPermission
            )
        )

        val permissionsStatus = requestPermissionLauncher()
        // Missing entries count as denied. The precise lookup uses the precise type's key, so if
        // the asked type is not precise, that entry is absent and fineLocationAllowed stays false.
        val approximateLocationAllowed =
            permissionsStatus[GeolocationPrecisionTypes.approximate.androidPermission] ?: false
        val fineLocationAllowed =
            permissionsStatus[GeolocationPrecisionTypes.precise.androidPermission] ?: false
        return when {
            fineLocationAllowed && approximateLocationAllowed -> {
                GeolocationResponse(
                    status = GeolocationStatus.GRANTED,
                    details = GeolocationDetails(
                        precision = GeolocationPrecisionTypes.precise
                    )
                )
            }

            !fineLocationAllowed && approximateLocationAllowed -> {
                GeolocationResponse(
                    status = GeolocationStatus.LIMITED,
                    details = GeolocationDetails(
                        precision = GeolocationPrecisionTypes.approximate
                    )
                )
            }

            // A result with precise granted but approximate refused skips this branch and falls to
            // BLOCKED.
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
