/*
 * Checks bridge names and channels against fixed patterns. On success it returns the input
 * unchanged; on failure it throws a plain Exception whose message is a key string.
 */
package tech.pritafen.eitri.android.service.model

object WebFlowBridgeNameValidator {
    /**
     * A name starts with a letter, underscore or dollar sign and has at most 64 characters, so
     * "_a1" passes and "1a" fails.
     */
    private val VALID_NAME = Regex("^[A-Za-z_$][A-Za-z0-9_$]{0,63}$")
    private val VALID_CHANNEL = Regex("^[A-Za-z0-9_$-]{1,128}$")

    fun validate(bridgeName: String): String {
        if (!VALID_NAME.matches(bridgeName)) {
            throw Exception("WebFlowService.bridgeName.invalid")
        }
        return bridgeName
    }

    fun validateChannel(bridgeChannel: String): String {
        if (!VALID_CHANNEL.matches(bridgeChannel)) {
            throw Exception("WebFlowService.bridgeChannel.invalid")
        }
        return bridgeChannel
    }

    // Either both name and channel are given, or neither is.
    fun validatePair(bridgeName: String?, bridgeChannel: String?) {
        // Blank strings count as absent here, so a name of "  " with a null channel passes this
        // check.
        val hasName = !bridgeName.isNullOrBlank()
        val hasChannel = !bridgeChannel.isNullOrBlank()
        if (hasName != hasChannel) {
            throw Exception("WebFlowService.bridgeName.and.bridgeChannel.must.be.paired")
        }
    }
}
