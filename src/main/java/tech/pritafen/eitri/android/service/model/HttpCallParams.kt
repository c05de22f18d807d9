/*
 * Collects URL, body and config for an HTTP call, all optional.
 */
package tech.pritafen.eitri.android.service.model

data class HttpCallParams(
    val url: String? = null,
    val data: Any? = null,
    val config: HttpConfig? = null,
)
