/*
 * Pairs an EitriAppOpenType with an optional action, context and mutable initParams.
 */
package tech.pritafen.eitri.android.models

import com.google.gson.JsonObject

data class OpenEitriAppIntent(
    val type: EitriAppOpenType,
    val action: String? = null,
    val context: String? = null,
    var initParams: JsonObject? = null,
)
