/*
 * Installs a certificate pinning config on the owner's TLS configurator, then reloads the HTTP
 * service so the new pins take effect.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.publicModels.CertificatePinningConfig

internal class PinningConfigLambda(
    private val owner: SuperAppController,
    private val config: CertificatePinningConfig
) {
    internal suspend operator fun invoke() {
        owner.tlsConfigurator.apply {
            pinningConfig = config
            loadHttpService(owner)
        }
    }
}
