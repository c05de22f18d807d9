/*
 * Reports, without prompting, whether the app already holds location permission, keyed on the
 * approximate permission and raising the reported precision when the precise one is also held. It
 * reads current grants through ContextCompat. Only when approximate is missing does it ask
 * ActivityCompat whether a rationale should be shown, which separates DENIED from BLOCKED.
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

class ApproximatePermissionCheckStrategy : GeolocationPermissionCheckStrategy {
    override suspend fun handlePermissionRequest(
        activity: EitriAppBasePlayerActivity,
        permissionAsked: GeolocationPrecisionTypes
    ): GeolocationResponse {
        val approximateLocationAllowed = ContextCompat.checkSelfPermission(
            activity,
            GeolocationPrecisionTypes.approximate.androidPermission
        ) == PackageManager.PERMISSION_GRANTED

        return when {
            approximateLocationAllowed -> {
                // This is checked only after approximate is held, so GRANTED carries precise
                // precision when both are held and approximate precision when only approximate is
                // held.
                val preciseLocationAllowed = ContextCompat.checkSelfPermission(
                    activity,
                    GeolocationPrecisionTypes.precise.androidPermission
                ) == PackageManager.PERMISSION_GRANTED
                val newPrecision =
                    if (preciseLocationAllowed) GeolocationPrecisionTypes.precise else GeolocationPrecisionTypes.approximate
                GeolocationResponse(
                    GeolocationStatus.GRANTED,
                    GeolocationDetails(precision = newPrecision)
                )
            }

            // The rationale call is made against the permission that was asked for, not against
            // the approximate one.
            !approximateLocationAllowed && ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permissionAsked.androidPermission
            ) -> {
                GeolocationResponse(GeolocationStatus.DENIED, null)
            }

            else -> {
                GeolocationResponse(GeolocationStatus.BLOCKED, null)
            }
        }
    }
}
