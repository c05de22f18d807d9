package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.publicModels.CustomCaTrustConfig

suspend fun MachineLoader.applyCaTrustConfig(config: CustomCaTrustConfig) {
    tlsConfigurator.customCaTrustConfig = config
    // Reload after assigning, so the service picks up the new CA config.
    tlsConfigurator.loadHttpService(this)
}
