/*
 * Gives host code an event bus and a back-navigation trigger, each forwarding to a callback passed
 * in at construction.
 */
package tech.pritafen.eitri.android

class EitriApp(
    notifyCurrentEitriApp: (channel: String, data: Any?) -> Unit,
    private val sendNavigationBackFn: () -> Unit
) {

    val eventBus = EventBus(notifyCurrentEitriApp)

    fun sendNavigationBack() {
        sendNavigationBackFn.invoke()
    }
}
