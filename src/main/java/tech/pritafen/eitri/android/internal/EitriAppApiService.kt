/*
 * Loads an environment's configuration as JSON, either through the loader session's cache with a
 * five-minute lifetime or by a forced server fetch that then overwrites the cached entry in memory
 * and in DataStore. Both paths share fetchConfigFromServer. When an alternative endpoint is
 * configured, that fetch uses it in place of the formatted URL and rejects its content unless a
 * signature check against the environment's public key passes. The super app is held weakly, so
 * calls made after it is released throw, and both public methods catch this and return null.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.lang.ref.WeakReference
import kotlin.time.Duration.Companion.minutes
import tech.pritafen.eitri.android.service.CacheEntry
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpConfig
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.utils.JsonUtils

internal class EitriAppApiService(superApp: SuperAppController) {
    /**
     * A weak reference lets the super app be collected while this service still exists;
     * getSuperApp turns that case into an exception.
     */
    private val superAppRef: WeakReference<SuperAppController> = WeakReference(superApp)
    private fun getSuperApp(): SuperAppController {
        return superAppRef.get()
            ?: throw Exception("SuperApp.instance.disposed")
    }

    /**
     * The package name is read on each request, so it follows the live super app and becomes null
     * once the super app is released.
     */
    internal val httpService: HttpService = HttpService().apply {
        hostPackageIdProvider = {
            getHostPackageName(this@EitriAppApiService)
        }
    }

    companion object {
        fun getHostPackageName(service: EitriAppApiService): String? {
            return service.superAppRef.get()?.superAppContext?.packageName
        }
        /**
         * For example, environment "prod" gives "envConf-prod". The cached and forced paths both
         * build the key here, so they address the same entry.
         */
        fun buildEnvConfigKey(environment: String): String {
            return "envConf-${environment}"
        }
    }

    internal suspend fun getEnvironmentConfig(environment: String, version: String): ConfigureEitriEnvironmentResponse? {
        return try {
            // With no loader session there is no cache to read, so the method returns null without
            // fetching.
            val loaderSession = getSuperApp().loaderSession
                ?: return null

            val key = buildEnvConfigKey(environment)

            // Cached for five minutes; on a miss the config is fetched from the server
            val json = loaderSession.getItem(key, 5.minutes) {
                fetchConfigFromServer(environment, version)
            }

            // Parse or fetch errors land in the catch below and become null.
            JsonUtils.baseGson.fromJson(json, ConfigureEitriEnvironmentResponse::class.java)
        } catch (e: Exception) {
            Log.e("EitriAppApiService", "getEnvironmentConfig.error message(${e.message})", e)
            null
        }
    }

    internal suspend fun forceRefreshEnvironmentConfigFromServer(environment: String, version: String): ConfigureEitriEnvironmentResponse? {
        return try {
            Log.i("CacheService", "forceRefreshEnvironmentConfigFromServer")
            val json = fetchConfigFromServer(environment, version)
                ?: return null
            val cacheService = getSuperApp().loaderSession
            if (cacheService != null) {
                val key = buildEnvConfigKey(environment)
                // The same key and CacheEntry shape are written to both the memory map and the
                // DataStore preference, so later reads through either layer see this refresh.
                val entry = CacheEntry(data = json, timestamp = System.currentTimeMillis())
                cacheService.memoryCache[key] = entry
                val entryJson = JsonUtils.baseGson.toJson(entry)
                val preferenceKey = stringPreferencesKey(key)
                cacheService.storage.dataStore.edit { preferences ->
                    preferences[preferenceKey] = entryJson
                }
            }
            JsonUtils.baseGson.fromJson(json, ConfigureEitriEnvironmentResponse::class.java)
        } catch (e: Exception) {
            Log.e("CacheService", "forceRefreshEnvironmentConfigFromServer.error", e)
            null
        }
    }

    private suspend fun fetchConfigFromServer(environment: String, version: String): String? {
        val env = getSuperApp().environmentProvider.get()
        val maxConfigureTimeout = getSuperApp().superAppContext?.maxConfigureTimeout
        val configEndpoint = getSuperApp().superAppContext?.alternativeInfrastructure?.configEndpoint
        // An alternative config endpoint replaces the formatted URL entirely, so environment and
        // version are not used then. The timeout applies to either.
        val url = configEndpoint ?: String.format(
            env.configApi,
            environment,
            version
        )
        val dto = httpService.callHttpMethod(
            HttpMethod.GET,
            HttpCallParams(url, config = HttpConfig(timeout = maxConfigureTimeout))
        )
        // Only alternative-endpoint content is verified; a missing body is checked as an empty
        // string.
        if (configEndpoint != null) {
            val isValid = isValidAlternativeEndpointContent(configEndpoint, dto.data ?: "")
            if (!isValid) {
                throw Exception("alternativeInfrastructureBadSignedContent")
            }
        }
        return dto.data
    }

    // Content from an alternative endpoint must match the signature served at "<endpoint>.hash"
    private suspend fun isValidAlternativeEndpointContent(
        configEndpoint: String?,
        configContent: String
    ): Boolean {
        try {
            if (configEndpoint == null) {
                return false
            }
            val sigDto = httpService.callHttpMethod(
                HttpMethod.GET,
                HttpCallParams("${configEndpoint}.hash")
            )
            // The signature is checked with the public key of the current environment, not of the
            // environment being configured.
            val environment = getSuperApp().environmentProvider.get()
            return SignatureVerifier.verifySignature(
                configContent,
                sigDto.data ?: "",
                environment.eitriPubKey
            )
        } catch (e: Exception) {
            // Any failure while fetching the signature or verifying it counts as invalid, which
            // makes fetchConfigFromServer throw.
            println("isValidAlternativeEndpointContent.error ($e)")
            return false
        }
    }

}
