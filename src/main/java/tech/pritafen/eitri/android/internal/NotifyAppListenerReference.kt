/*
 * Lets MessageProcessor.notifyAppListenerPool be passed as a (String, Any?) -> Unit value,
 * forwarding name and data unchanged.
 */
package tech.pritafen.eitri.android.internal

/**
 * Function reference to MessageProcessor.notifyAppListenerPool.
 */
internal class NotifyAppListenerReference(private val receiver: MessageProcessor) :
    (String, Any?) -> Unit {
    override fun invoke(name: String, data: Any?) {
        receiver.notifyAppListenerPool(name, data)
    }
}
