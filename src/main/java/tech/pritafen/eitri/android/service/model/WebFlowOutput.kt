/*
 * Carries the recorded navigations, and each instance built without them gets its own empty list
 * exposed as a read-only List.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowOutput(
    val recordedNavigation: List<RecordedNavigation> = mutableListOf(),
)
