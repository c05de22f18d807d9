/*
 * Builds an HttpService around an OkHttp client configured from the pinning service. The client
 * gets optional pinned public-key hashes per domain, then an optional custom CA trust setup, then
 * a provider for the host package id. A null config skips its block. A failure while setting up
 * custom trust is logged and rethrown as an Exception with an error-key message, so no service is
 * returned.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.CertificatePinnerService
import tech.pritafen.eitri.android.service.HttpService

class HttpServiceFactory(
    private val configurator: CertificatePinnerService,
    private val context: SuperApp
) {
    fun build(): HttpService {
        val builder = OkHttpClient.Builder()

        configurator.pinningConfig?.getUrls()?.let { pinned ->
            val pinnerBuilder = CertificatePinner.Builder()
            // Each domain gets one pin per hash, and OkHttp accepts a host whose certificate chain
            // matches any of the hashes pinned for it.
            pinned.forEach { entry ->
                entry.getPublicKeyHashes().forEach { hash ->
                    pinnerBuilder.add(entry.getDomain(), hash)
                }
            }
            builder.certificatePinner(pinnerBuilder.build())
        }

        configurator.customCaTrustConfig?.let { trustConfig ->
            try {
                val trustManagers = CertificatePinnerService.createTrustManagers(
                    context.getEitriMachineContext().getAndroidContext(),
                    trustConfig
                )
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(trustManagers), null)
                builder.sslSocketFactory(sslContext.socketFactory, trustManagers)
            } catch (e: Exception) {
                Log.e("CertPinService", "Failed to configure custom CA trust", e)
                throw Exception("Eitri.CustomCaTrust.ConfigurationError: ${e.message}", e)
            }
        }

        val httpService = HttpService(builder)

        // The lambda reads superAppContext each time it is called, so it yields null whenever that
        // context is unset.
        httpService.hostPackageIdProvider = {
            context.superAppContext?.packageName
        }

        return httpService
    }
}
