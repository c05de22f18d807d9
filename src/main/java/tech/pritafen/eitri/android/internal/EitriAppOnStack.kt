/*
 * Value record of an app's slug, optional workspace id and mutable restoration JSON.
 */
package tech.pritafen.eitri.android.internal

import com.google.gson.JsonObject

internal data class EitriAppOnStack(val slug: String?, val workspaceId: String? = null, var restorationContext: JsonObject? = null)
