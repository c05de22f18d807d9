package tech.pritafen.eitri.android.internal

import android.util.Log
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import tech.pritafen.eitri.android.service.HttpService

class HttpServiceFactory(
    private val configurator: CustomCaTrustLoader,
    private val context: MachineLoader
) {
    fun build(): HttpService {
        val builder = OkHttpClient.Builder()

        configurator.pinningConfig?.urls?.let { pinned ->
            val pinnerBuilder = CertificatePinner.Builder()
            // A domain may list several hashes, and each becomes its own pin for that domain.
            pinned.forEach { entry ->
                entry.publicKeyHashes.forEach { hash ->
                    pinnerBuilder.add(entry.domain, hash)
                }
            }
            builder.certificatePinner(pinnerBuilder.build())
        }

        configurator.customCaTrustConfig?.let { trustConfig ->
            try {
                val trustManagers = CustomCaTrustLoader.createTrustManagers(
                    MachineRegistry.machineManager.getOrCreateContext(context.instanceId).context(),
                    trustConfig
                )
                val sslContext = SSLContext.getInstance("TLS")
                // The same trust manager goes to both the context and sslSocketFactory, because
                // OkHttp needs the trust manager that matches the socket factory.
                sslContext.init(null, arrayOf<TrustManager>(trustManagers), null)
                builder.sslSocketFactory(sslContext.socketFactory, trustManagers)
            } catch (e: Exception) {
                Log.e("CertPinService", "Failed to configure custom CA trust", e)
                throw Exception("Eitri.CustomCaTrust.ConfigurationError: ${e.message}", e)
            }
        }

        val httpService = HttpService(builder)

        // Read lazily on each call, so this may be null if no super application instance is set.
        httpService.setHostPackageIdProvider {
            context.superApplicationInstance?.packageName
        }

        return httpService
    }
}
