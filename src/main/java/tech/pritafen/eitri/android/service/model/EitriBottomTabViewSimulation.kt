/*
 * Holds the apps of a bottom tab simulation plus optional raw JSON, and converts both into the
 * public BottomTabSimulation model. The layout is re-parsed from the raw JSON's "layout" key on
 * every call, and any parse failure gives null instead of an exception.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonObject
import org.json.JSONObject
import tech.pritafen.eitri.android.publicModels.BottomTabSimulation
import tech.pritafen.eitri.android.publicModels.BottomTabSimulationApp
import tech.pritafen.eitri.android.utils.JsonUtils

data class EitriBottomTabViewSimulation(
    val eitriApps: List<EitriAppOnBottomSimulation>?,
    val rawJson: String? = null,
) {
    fun hasLayoutSpec(): Boolean = layoutNode() != null

    fun layoutNode(): JsonObject? {
        val raw = rawJson ?: return null
        return try {
            val root = JsonUtils.parseToJsonObjectOrNull(raw) ?: return null
            val el = root.get("layout") ?: return null
            // An array, string or JSON null under "layout" also gives null, so hasLayoutSpec
            // returns false.
            if (!el.isJsonObject) return null
            el.asJsonObject
        } catch (_: Exception) {
            null
        }
    }

    fun toPublicModel(): BottomTabSimulation {
        // A null app list becomes an empty list.
        val apps =
            eitriApps.orEmpty().map { app ->
                BottomTabSimulationApp(
                    app.slug,
                    app.workspaceId,
                    app.title,
                )
            }
        val layout =
            layoutNode()?.let { layoutObj ->
                try {
                    // Converts the Gson object to org.json by reparsing its text, and a failure
                    // leaves the layout null.
                    JSONObject(layoutObj.toString())
                } catch (_: Exception) {
                    null
                }
            }
        return BottomTabSimulation(
            apps,
            layout,
        )
    }
}
