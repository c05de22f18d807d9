/*
 * Wraps a single required code string, and unlike the other inputs it has no default.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowInjectJsInput(
    val code: String,
)
