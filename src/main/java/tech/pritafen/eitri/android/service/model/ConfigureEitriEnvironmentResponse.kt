/*
 * Holds an environment configuration reply. Application and environment are required strings.
 * Apps, a raw Gson JSON config, bundle ids and update fields default to null when absent.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonObject

data class ConfigureEitriEnvironmentResponse(
    val application: String,
    val environment: String,
    val apps: List<EitriAppOnConfigure>? = null,
    val config: JsonObject? = null,
    val bundleAndroidId: String? = null,
    val extraAllowedBundleIds: List<String>? = null,
    val updatedAt: String? = null,
    val requiredUpdatedAt: String? = null,
)
