package tech.pritafen.eitri.android.service

import android.content.Context
import android.util.Log
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.internal.HttpServiceFactory
import tech.pritafen.eitri.android.internal.PinnedTrustManager
import tech.pritafen.eitri.android.publicModels.CertificatePinningConfig
import tech.pritafen.eitri.android.publicModels.CustomCaTrustConfig

/**
 * The trust settings of the bridge's HTTP client: certificate pinning and custom CA trust. Each
 * change rebuilds the client with every setting held here.
 */
class CertificatePinnerService {
    /** Certificate pinning configuration to apply, if any. */
    var pinningConfig: CertificatePinningConfig? = null

    /** Custom CA trust configuration to apply, if any. */
    var customCaTrustConfig: CustomCaTrustConfig? = null

    /**
     * Replays the pinning and CA trust onto the new instance; nothing happens if neither was ever
     * configured.
     */
    fun copyPropsTo(newSuperAppInstance: SuperApp) {
        if (pinningConfig == null && customCaTrustConfig == null) return
        newSuperAppInstance.certificatePinnerService.pinningConfig = pinningConfig
        newSuperAppInstance.certificatePinnerService.customCaTrustConfig = customCaTrustConfig
        newSuperAppInstance.certificatePinnerService.loadHttpService(newSuperAppInstance)
    }

    fun pinForEitriApps(superApp: SuperApp, certificatePinningConfig: CertificatePinningConfig) {
        // Stored first so that copyPropsTo can reapply the same config later.
        pinningConfig = certificatePinningConfig
        loadHttpService(superApp)
    }

    /** Replaces the existing HTTP service with one built from the settings held here. */
    fun loadHttpService(superApp: SuperApp) {
        superApp.superAppService.eitriAppHttpService.httpService = HttpServiceFactory(this, superApp).build()
    }

    companion object {
        /**
         * Creates a combined trust manager from custom certificates.
         * 
         * This implementation:
         * 1. Loads the custom certificates
         * 2. Loads the default system trust manager
         * 3. Returns a trust manager combining both
         * 
         * @param config The custom CA trust configuration
         * @return PinnedTrustManager combining custom and system trust
         * @throws Exception if certificates cannot be loaded or trust managers cannot be created
         */
        fun createTrustManagers(
            context: Context,
            config: CustomCaTrustConfig
        ): PinnedTrustManager {
            // Step 1: Load custom certificates
            val customCertificates = mutableListOf<Certificate>()
            val certificateFactory = CertificateFactory.getInstance("X.509")
            
            // One resource may hold several certificates. Any unreadable resource aborts the whole
            // load instead of being skipped.
            config.certificateResourceIds.forEach { resourceId ->
                try {
                    context.resources.openRawResource(resourceId).use { inputStream ->
                        val certificates = certificateFactory.generateCertificates(inputStream)
                        customCertificates.addAll(certificates)
                        Log.d("CertPinService", "Loaded ${certificates.size} certificate(s) from resource ID $resourceId")
                    }
                } catch (e: Exception) {
                    Log.e("CertPinService", "Failed to load certificate from resource ID $resourceId", e)
                    throw Exception("Eitri.CustomCaTrust.CertificateLoadError: Failed to load certificate from resource ID $resourceId", e)
                }
            }

            // An empty resource list also ends here, so a trust manager never has zero custom
            // certificates.
            if (customCertificates.isEmpty()) {
                throw Exception("Eitri.CustomCaTrust.NoCertificatesLoaded")
            }
            
            // Step 2: Create custom trust manager
            val customTrustStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with a null stream and password creates an empty in-memory store.
            customTrustStore.load(null, null)
            
            // Aliases come from the list index. For example, three certificates become custom-ca-0
            // to custom-ca-2, so duplicates still get separate entries.
            customCertificates.forEachIndexed { index, cert ->
                customTrustStore.setCertificateEntry("custom-ca-$index", cert)
            }
            
            // Step 3: Get system trust manager (default)
            val systemTrustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            systemTrustManagerFactory.init(null as KeyStore?)
            
            val systemTrustManager = systemTrustManagerFactory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .firstOrNull() ?: throw Exception("Eitri.CustomCaTrust.NoSystemTrustManager")
            
            // Step 4: Get custom trust manager
            val customTrustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            // This manager trusts only the loaded certificates. The system manager is kept
            // separately and handed to PinnedTrustManager alongside it.
            customTrustManagerFactory.init(customTrustStore)
            
            val customTrustManager = customTrustManagerFactory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .firstOrNull() ?: throw Exception("Eitri.CustomCaTrust.NoCustomTrustManager")
            
            // Step 5: Create combined trust manager
            return PinnedTrustManager(
                customTrustManager,
                systemTrustManager
            )
        }
    }
}
