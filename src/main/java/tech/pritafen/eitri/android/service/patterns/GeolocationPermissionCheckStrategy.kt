/*
 * Contract for resolving a GeolocationResponse for an asked precision on a given activity; the
 * implementations here inspect existing grants rather than prompting.
 */
package tech.pritafen.eitri.android.service.patterns

import tech.pritafen.eitri.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.eitri.android.service.model.GeolocationResponse
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

interface GeolocationPermissionCheckStrategy {
    suspend fun handlePermissionRequest(
        activity: EitriAppBasePlayerActivity,
        permissionAsked: GeolocationPrecisionTypes
    ): GeolocationResponse
}
