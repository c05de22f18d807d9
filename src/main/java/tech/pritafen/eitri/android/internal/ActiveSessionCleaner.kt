package tech.pritafen.eitri.android.internal

/**
 * Used as a completion handler, so it runs on both success (null) and failure.
 */
internal class ActiveSessionCleaner(
    private val target: WebFlowEventReceiver?
) : Function1<Throwable?, Unit> {
    override operator fun invoke(error: Throwable?) {
        val receiver = this.target ?: return
        val targetId = receiver.channelId
        val instance = WebFlowController.instance ?: return
        // Only clear the active instance when it belongs to this receiver's channel
        if (targetId != null && instance.channelId != targetId) {
            return
        }
        instance.active = false
        WebFlowController.instance = null
    }
}
