/*
 * Loads the environment configuration for the super app context, then writes it back onto that
 * context and returns it. When fetchRemote is true the server copy is forced; otherwise
 * getEnvironmentConfig is used.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse

class EnvironmentConfigurer(
    private val superApp: MachineLoader,
    private val fetchRemote: Boolean
) {
    suspend fun configureEnvironment(): ConfigureEitriEnvironmentResponse? {
        // A missing context or package name throws before the environment key is checked.
        val packageName = superApp.superAppContext?.packageName
            ?: throw Exception("SuperAppErrors.invalidContextConfiguration")

        // With no environment key, no API call is made, environmentConfig is left as it was, and
        // null is returned.
        val environmentKey = superApp.superAppContext?.environmentKey
            ?: return null

        val apiService = superApp.appResolver.apiService
        val config = if (fetchRemote) {
            apiService.forceRefreshEnvironmentConfigFromServer(
                environmentKey = environmentKey,
                mobilePackageName = packageName
            )
        } else {
            apiService.getEnvironmentConfig(
                environmentKey = environmentKey,
                mobilePackageName = packageName
            )
        }
        superApp.superAppContext?.environmentConfig = config

        return config
    }
}
