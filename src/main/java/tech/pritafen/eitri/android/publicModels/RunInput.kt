/*
 * Bundles the Android context with optional workspace, slug, mutable start parameters, intent
 * flags and a start delay defaulting to zero.
 */
package tech.pritafen.eitri.android.publicModels

import android.content.Context
import org.json.JSONObject

data class RunInput(
        val context: Context,
        val workspaceId: String? = null,
        val slug: String? = null,
        var initParams: JSONObject? = null,
        val intentFlags: Int? = null,
        val initialDelay: Long? = 0,
)
