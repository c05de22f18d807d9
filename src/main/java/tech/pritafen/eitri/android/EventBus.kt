/*
 * Adds a fixed prefix to every published channel name, then forwards the name and data to the
 * constructor's callback.
 */
package tech.pritafen.eitri.android

class EventBus(private val notifyCurrentEitriApp: (channel: String, data: Any?) -> Unit) {

    fun publish(
        channel: String,
        data: Any?
    ) {
        // For example, publish("cart", x) sends on the channel "user-cart".
        notifyCurrentEitriApp.invoke(DEFAULT_PUBLIC_CHANNEL + channel, data)
    }

    val DEFAULT_PUBLIC_CHANNEL: String
        get() = "user-"

}
