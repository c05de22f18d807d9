/*
 * Response side of an HTTP error: arbitrary data, status code, and headers as a string map.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.annotations.Expose

data class EitriAppHttpErrorResponse(
    @Expose
    val data: Any?,
    @Expose
    val status: Int,
    @Expose
    val headers: Map<String, String>
)
