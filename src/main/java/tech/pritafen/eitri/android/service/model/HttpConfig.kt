/*
 * Optional HTTP settings; headers stay raw JSON, so any JSON shape passes.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonElement

data class HttpConfig(
    val headers: JsonElement? = null,
    val timeout: Long? = null,
    val followRedirects: Boolean? = null,
)
