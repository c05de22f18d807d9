package tech.pritafen.eitri.android.service

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.publicModels.CertificatePinningConfig

class CertificatePinnerService {
    private var currentConfig: CertificatePinningConfig? = null

    /**
     * Replays the last pinning onto the new instance; nothing happens if pinning was never
     * configured.
     */
    fun copyPropsTo(newSuperAppInstance: SuperApp) {
        currentConfig?.let {
            newSuperAppInstance.certificatePinnerService.pinForEitriApps(newSuperAppInstance, it)
        }
    }

    fun pinForEitriApps(superApp: SuperApp, certificatePinningConfig: CertificatePinningConfig) {
        // Stored first so that copyPropsTo can reapply the same config later.
        currentConfig = certificatePinningConfig

        val certificatePinnerBuilder = CertificatePinner.Builder()

        for (domainConfig in certificatePinningConfig.urls) {
            for (keyHash in domainConfig.publicKeyHashes) {
                certificatePinnerBuilder.add(domainConfig.domain, keyHash)
            }
        }

        val certificatePinner = certificatePinnerBuilder.build()

        val okHttpClientBuilder = OkHttpClient.Builder().apply {
            certificatePinner(certificatePinner)
        }

        // Replaces the existing HTTP service, so the new client carries only the pins configured
        // here.
        superApp.superAppService.eitriAppHttpService.httpService = HttpService(okHttpClientBuilder)
    }
}
