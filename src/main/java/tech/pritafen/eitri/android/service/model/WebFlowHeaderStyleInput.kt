/*
 * Holds header style fields as nullable strings, though
 * WebFlowHeaderStyle.fromWebFlowHeaderStyleInput requires both colors.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowHeaderStyleInput(
    val title: String? = null,
    val backgroundColor: String? = null,
    val contentColor: String? = null,
)
