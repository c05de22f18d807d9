/*
 * Fetches workspace share data and environment configuration over HTTP, and keeps the
 * configuration as a JSON string in the super app's cache under a key derived from the environment
 * key. getEnvironmentConfig reads through that cache and hands it fetchEnvironmentConfig as the
 * fetch, while forceRefreshEnvironmentConfigFromServer fetches on every call and overwrites the
 * entry. When an alternative configure endpoint is set, fetchEnvironmentConfig accepts the body
 * only if its signature, read from a ".hash" resource, validates against the environment's public
 * key. Both public config methods log failures and return null instead of throwing.
 */
package tech.pritafen.eitri.android.service

import tech.pritafen.eitri.android.internal.CriticalUpdateChecker

import android.util.Log
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.crypto.ContentSignService
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpConfig
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.HttpResponseDTO
import tech.pritafen.eitri.android.utils.JsonUtils

class EitriAppApiService(
    val superApp: SuperApp,
) {

    /**
     * Used for every request this instance makes, including the signature request.
     */
    var httpService: HttpService = HttpService()

    suspend fun getWorkspaceEitriAppData(shareId: String): HttpResponseDTO? {
        val environmentData = superApp.environmentService.env
        // shareApi is a format string and shareId fills its first placeholder.
        return httpService.callHttpMethod(
            HttpMethod.GET,
            HttpCallParams(
                url = String.format(
                    environmentData.shareApi,
                    shareId,
                )
            )
        )
    }

    suspend fun getEnvironmentConfig(
        environmentKey: String,
        packageName: String
    ): ConfigureEitriEnvironmentResponse? {
        try {
            // The lambda supplies the network fetch to the cache; with no cacheService,
            // configContent is null and Gson returns null for it.
            val configContent: String? = superApp.cacheService?.getItem(
                createCacheKeyName(environmentKey)
            ) {
                fetchEnvironmentConfig(environmentKey, packageName)
            }
            return JsonUtils.baseGson.fromJson(
                configContent,
                ConfigureEitriEnvironmentResponse::class.java
            )
        } catch (error: Exception) {
            Log.e(
                "EitriAppApiService",
                "getEnvironmentConfig.error message(${error.message})",
                error
            )
            return null
        }
    }


    suspend fun forceRefreshEnvironmentConfigFromServer(
        environmentKey: String,
        packageName: String
    ): ConfigureEitriEnvironmentResponse? {
        var envConfig: String? = null
        try {
            Log.i("CacheService", "forceRefreshEnvironmentConfigFromServer")
            // A null body returns before the cache write, so any existing cached entry is kept.
            envConfig = fetchEnvironmentConfig(environmentKey, packageName) ?: return null
            // The cache is written before parsing, so a body that later fails to parse is still
            // stored.
            superApp.cacheService?.setItem(createCacheKeyName(environmentKey), envConfig)
        } catch (error: Exception) {
            Log.e(
                "CacheService",
                "forceRefreshEnvironmentConfigFromServer.error",
                error
            )
            return null
        }
        // Parsing has its own try so parse failures are logged apart from fetch failures.
        try {
            return JsonUtils.baseGson.fromJson(
                envConfig,
                ConfigureEitriEnvironmentResponse::class.java
            )
        } catch (error: Exception) {
            Log.e(
                "CacheService",
                "forceRefreshEnvironmentConfigFromServer.error",
                error
            )
            return null
        }
    }

    private suspend fun fetchEnvironmentConfig(
        environmentKey: String,
        packageName: String
    ): String? {
        val environmentData = superApp.environmentService.env
        // May be null when superAppContext is absent; it is passed through to HttpConfig
        // unchanged.
        val maxTimeout = superApp.superAppContext?.maxConfigureTimeout
        val alternativeConfigureEndpoint: String? =
            superApp.superAppContext?.alternativeInfrastructure?.configEndpoint


        val configureResponse = httpService.callHttpMethod(
            HttpMethod.GET,
            HttpCallParams(
                url = alternativeConfigureEndpoint ?: String.format(
                    environmentData.configApi,
                    environmentKey,
                    packageName
                ),
                config = HttpConfig(
                    timeout = maxTimeout
                )
            )
        )

        if (alternativeConfigureEndpoint != null) {
            // A missing body is checked as an empty string.
            val configureContent = configureResponse.data ?: ""
            val isValid = isValidAlternativeEndpointContent(alternativeConfigureEndpoint, configureContent)
            if (!isValid) {
                // The exception reaches the callers' catch blocks, which return null; in
                // forceRefresh it also skips the cache write.
                throw Exception("alternativeInfrastructureBadSignedContent")
            }
        }
        // Runs only after any signature check has passed, on the raw body string.
        CriticalUpdateChecker(this).checkCriticalUpdate(superApp.superAppContext?.environmentConfig, configureResponse.data)
        return configureResponse.data
    }

    private fun createCacheKeyName(envKey: String): String {
        // For example, key "prod" gives "envConf-prod".
        return "envConf-$envKey"
    }

    private suspend fun isValidAlternativeEndpointContent(
        alternativeConfigureEndpoint: String?,
        configureContent: String
    ): Boolean {
        if (alternativeConfigureEndpoint == null) {
            return false
        }

        // Any exception from the hash request or from validation counts as invalid content.
        return try {
            // Fetch hash from endpoint + ".hash"
            val hashResponse = httpService.callHttpMethod(
                HttpMethod.GET,
                HttpCallParams(
                    url = "$alternativeConfigureEndpoint.hash"
                )
            )

            val eitriPubKey = superApp.environmentService.env.eitriPubKey
            val signService = ContentSignService()
            val hash = hashResponse.data ?: ""

            // Use ContentSignService to validate the hash
            signService.validate(
                text = configureContent,
                signature = hash,
                publicKey = eitriPubKey
            )
        } catch (error: Exception) {
            println("isValidAlternativeEndpointContent.error ($error)")
            false
        }
    }
}
