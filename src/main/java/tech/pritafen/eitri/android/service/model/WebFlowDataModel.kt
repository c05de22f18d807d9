/*
 * Builds the web flow configuration from a WebFlowInput. It checks the bridge name and channel for
 * pairing and format, converts the header style, and turns a missing close-button flag into true.
 * Any validation failure throws before a model is built.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowDataModel(
    val startUrl: String,
    val stopPattern: String? = null,
    val allowedDomains: List<String>,
    val maxNavigationLimit: Int? = null,
    val onLoadJsScript: String? = null,
    val keepLoadingScreenUntilDomainChange: Boolean? = null,
    val userAgent: String? = null,
    val cookies: List<WebFlowCookie>? = null,
    val headerStyle: WebFlowHeaderStyle? = null,
    val showCloseButton: Boolean = true,
    val bridgeName: String? = null
) {
    companion object {
        fun fromWebFlowInput(webFlowInput: WebFlowInput): WebFlowDataModel {
            // Pairing is checked first, so a channel given without a name fails with the pairing
            // message even when the channel is also malformed.
            WebFlowBridgeNameValidator.validatePair(
                webFlowInput.bridgeName,
                webFlowInput.bridgeChannel
            )
            // The model has no channel field, so this call only rejects a bad channel and keeps
            // nothing.
            webFlowInput.bridgeChannel?.let(WebFlowBridgeNameValidator::validateChannel)
            return WebFlowDataModel(
                startUrl = webFlowInput.startUrl,
                stopPattern = webFlowInput.stopPattern,
                allowedDomains = webFlowInput.allowedDomains,
                maxNavigationLimit = webFlowInput.maxNavigationLimit,
                onLoadJsScript = webFlowInput.onLoadJsScript,
                keepLoadingScreenUntilDomainChange = webFlowInput.keepLoadingScreenUntilDomainChange,
                userAgent = webFlowInput.userAgent,
                cookies = webFlowInput.cookies,
                headerStyle = webFlowInput.headerStyle?.let { WebFlowHeaderStyle.fromWebFlowHeaderStyleInput(it) },
                showCloseButton = webFlowInput.showCloseButton ?: true,
                bridgeName = webFlowInput.bridgeName?.let(WebFlowBridgeNameValidator::validate)
            )
        }
    }
}
