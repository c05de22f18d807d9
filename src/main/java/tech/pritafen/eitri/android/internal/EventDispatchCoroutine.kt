package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.SuperAppService

/** Dispatches an event to the super app's listeners */
internal class EventDispatchCoroutine(
    private val service: SuperAppService,
    private val eventName: String,
    private val payload: Any?
) {
    fun dispatch() {
        // This throws if the super app has no eventBridge.
        service.superAppInstance.eventBridge!!.notifyListeners(eventName, payload)
    }
}
