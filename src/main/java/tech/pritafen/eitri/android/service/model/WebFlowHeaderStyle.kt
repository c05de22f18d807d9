/*
 * Turns a string-based header style input into a style with parsed integer colors through the
 * companion factory. The title passes through unchanged and may stay null.
 */
package tech.pritafen.eitri.android.service.model

import tech.pritafen.eitri.android.utils.ThemeUtils

data class WebFlowHeaderStyle(
    val title: String? = null,
    val backgroundColor: Int,
    val contentColor: Int,
) {
    companion object {
        fun fromWebFlowHeaderStyleInput(input: WebFlowHeaderStyleInput): WebFlowHeaderStyle {
            // Absence is checked before parsing, so a missing color throws
            // IllegalArgumentException naming the field rather than a parse error.
            val backgroundColor = input.backgroundColor ?: throw IllegalArgumentException("WebFlowHeaderStyle.missing.backgroundColor")
            val contentColor = input.contentColor ?: throw IllegalArgumentException("WebFlowHeaderStyle.missing.contentColor")
            // Any parse failure is rethrown as a plain Exception with a field-specific message,
            // and the original cause is dropped.
            val parsedBackgroundColor = try {
                ThemeUtils.parseHexColor(backgroundColor)
            } catch (e: Exception) {
                throw Exception("WebFlowHeaderStyle.cannotParseBackgroundColor")
            }
            val parsedContentColor = try {
                ThemeUtils.parseHexColor(contentColor)
            } catch (e: Exception) {
                throw Exception("WebFlowHeaderStyle.cannotParseContentColor")
            }
            return WebFlowHeaderStyle(
                title = input.title,
                backgroundColor = parsedBackgroundColor,
                contentColor = parsedContentColor,
            )
        }
    }
}
