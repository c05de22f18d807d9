/*
 * Request side of an HTTP error; headers default to empty JSON object.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class HttpErrorRequest(
    var headers: JsonElement = JsonObject(),
)
