/*
 * Holds one cookie's name and value; attributes left unset stay null.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowCookie(
    val name: String,
    val value: String,
    val domain: String? = null,
    val path: String? = null,
    val httpOnly: Boolean? = null,
    val secure: Boolean? = null,
    val sameSite: String? = null
)
