/*
 * Holds a nullable slug, workspace ID, title and init parameters, given both as a Gson JsonObject
 * and as a string.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonObject

data class EitriAppOnBottomSimulation(
    val slug: String?,
    val workspaceId: String?,
    val title: String?,
    val initParams: JsonObject?,
    val initializationParams: String?
)
