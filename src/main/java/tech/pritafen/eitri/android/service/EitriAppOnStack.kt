/*
 * Mutable holder for a slug, workspace ID and JSON restoration context.
 */
package tech.pritafen.eitri.android.service

import com.google.gson.JsonObject

/**
 * Every field is nullable and defaults to null, so EitriAppOnStack() builds an empty instance.
 */
data class EitriAppOnStack(
    var slug: String? = null,
    var workspaceId: String? = null,
    var restorationContext: JsonObject? = null
)
