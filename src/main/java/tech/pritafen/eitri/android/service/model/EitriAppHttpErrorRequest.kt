/*
 * Request side of an HTTP error; headers default to an empty JsonObject and stay reassignable.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose

data class EitriAppHttpErrorRequest(
    @Expose
    var headers: JsonElement = JsonObject()
)
