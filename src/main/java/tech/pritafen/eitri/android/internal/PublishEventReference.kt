/*
 * Adapts a SharedMethodEventBus to a plain (name, value) function, so each call publishes that
 * pair.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus

internal class PublishEventReference(
    private val bus: SharedMethodEventBus
) : (String, Any?) -> Unit {
    override fun invoke(name: String, value: Any?) {
        bus.publish(name, value)
    }
}
