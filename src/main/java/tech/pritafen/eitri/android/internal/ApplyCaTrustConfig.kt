/*
 * Stores the custom CA trust config on the certificate pinner service, then reloads its HTTP
 * service for this SuperApp.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.publicModels.CustomCaTrustConfig

fun SuperApp.applyCaTrustConfig(config: CustomCaTrustConfig) {
    certificatePinnerService.customCaTrustConfig = config
    certificatePinnerService.loadHttpService(this)
}
