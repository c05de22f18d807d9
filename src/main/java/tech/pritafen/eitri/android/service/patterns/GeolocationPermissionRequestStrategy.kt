/*
 * Contract for strategies that prompt through the activity for a given precision and suspend until
 * a GeolocationResponse can be built from the answer.
 */
package tech.pritafen.eitri.android.service.patterns

import tech.pritafen.eitri.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.eitri.android.service.model.GeolocationResponse
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

interface GeolocationPermissionRequestStrategy {
    suspend fun handlePermissionRequest(
        activity: EitriAppBasePlayerActivity, permissionAsked: GeolocationPrecisionTypes
    ): GeolocationResponse
}
