/*
 * Gathers the settings of a web flow: only startUrl and allowedDomains are required, and every
 * other field defaults to null. The headerStyle field stays unparsed string input that
 * WebFlowHeaderStyle.fromWebFlowHeaderStyleInput can convert.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowInput(
    val startUrl: String,
    val stopPattern: String? = null,
    val allowedDomains: List<String>,
    val maxNavigationLimit: Int? = null,
    val onLoadJsScript: String? = null,
    val keepLoadingScreenUntilDomainChange: Boolean? = null,
    val userAgent: String? = null,
    val cookies: List<WebFlowCookie>? = null,
    val headerStyle: WebFlowHeaderStyleInput? = null,
    val showCloseButton: Boolean? = null,
    val bridgeName: String? = null,
    val bridgeChannel: String? = null,
)
