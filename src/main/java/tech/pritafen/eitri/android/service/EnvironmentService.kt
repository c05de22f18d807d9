/*
 * Chooses which environment settings are used. A local model is picked when a test class can be
 * loaded, and production otherwise. Both models share the same public key, and the test check is
 * cached after it first runs.
 */
package tech.pritafen.eitri.android.service

import tech.pritafen.eitri.android.service.model.EnvironmentModel

val eitriPubKey = """
-----BEGIN PUBLIC KEY-----
MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyFfyl6hhjiBI9HTb4fF5JrKmwxQT
4pI+G43vQy8Lb+LVBB/RoXL3lQ4tRMf/94qMTUE6xpdaaIpvZVgCwykmWw==
-----END PUBLIC KEY-----
"""

class EnvironmentService {
    /**
     * The shareApi format takes one argument. The configApi format takes two, environment first
     * and then the bundle id.
     */
    private var PRODUCTION: EnvironmentModel = EnvironmentModel(
        envName = EnvNames.PRODUCTION.value,
        shareApi = "https://api.eitri.tech/share-api/share/%s",
        configApi = "https://api.eitri.tech/eitri-manager-api/o/environments/%s/configure?bundleId=%s",
        eitriPubKey = eitriPubKey
    )

    private var LOCAL: EnvironmentModel = EnvironmentModel(
        envName = EnvNames.LOCAL.value,
        shareApi = "https://localhost/share-api/share/%s",
        configApi = "https://localhost/miniapp-manager-api/o/environments/%s/configure?bundleId=%s",
        eitriPubKey = eitriPubKey,
    )

    var sandbox: Boolean = false


    private var isTestCache: Boolean? = null

    /**
     * This is re-evaluated on each read, but the cached check makes the result stable after the
     * first read.
     */
    val env: EnvironmentModel
        get() = if (isTestMode()) LOCAL else PRODUCTION

    private fun isTestMode(): Boolean {
        isTestCache?.let { return it }

        // Class.forName throws when the class is absent. The catch turns that into false and
        // caches it.
        return try {
            Class.forName("tech.pritafen.eitri.android.SuperAppTest")
            isTestCache = true
            true
        } catch (e: Exception) {
            isTestCache = false
            false
        }
    }
}
