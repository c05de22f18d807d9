/*
 * Describes one app to open by slug, location, version and open mode, with optional raw JSON init
 * parameters and group.
 */
package tech.pritafen.eitri.android.models

import com.google.gson.JsonElement
import tech.pritafen.eitri.android.service.model.AppGroupModel

data class EitriAppContext(
    val slug: String,
    val url: String,
    val version: String,
    val openType: EitriAppOpenType,
    val initParams: JsonElement? = null,
    val appGroup: AppGroupModel? = null
)
