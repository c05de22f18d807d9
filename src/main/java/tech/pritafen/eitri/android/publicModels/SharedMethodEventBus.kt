/*
 * Forwards published events to a supplied callback, adding a fixed prefix to each channel name.
 */
package tech.pritafen.eitri.android.publicModels

class SharedMethodEventBus(
    private val notifyAppListenerPool: (channel: String, body: Any?) -> Unit
) {
    private val DEFAULT_PUBLIC_CHANNEL = "user-"

    fun publish(channel: String, data: Any? = null) {
        // For example, publish("cart", x) calls the callback with channel "user-cart" and body x.
        notifyAppListenerPool("$DEFAULT_PUBLIC_CHANNEL$channel", data)
    }

}
