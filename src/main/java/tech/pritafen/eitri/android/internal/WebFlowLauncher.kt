/*
 * Starts the web flow activity and suspends until the result arrives through the continuation
 * registered with the activity's web flow registry. It sends the flow data to the activity as JSON
 * in an intent extra. When a bridge name and channel are both present, it also creates an event
 * receiver whose messenger goes into the intent. That receiver replaces any previous one held in
 * WebFlowController.instance and is also given to the cancellation handler.
 */
package tech.pritafen.eitri.android.internal

import android.content.Intent
import java.lang.ref.WeakReference
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.eitri.android.service.model.WebFlowActivityExtraModel
import tech.pritafen.eitri.android.service.model.WebFlowDataModel
import tech.pritafen.eitri.android.service.model.WebFlowInput
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriWebFlowActivity

internal class WebFlowLauncher(
    private val host: WebFlowController,
    private val dataModel: WebFlowDataModel,
    private val flowInput: WebFlowInput,
) {
    suspend fun launch(): Any? = suspendCancellableCoroutine { cont ->
        val superApp = host.activityRef.get()

        // Throwing inside the block makes the suspending call fail with this error.
        if (superApp == null) {
            throw Exception("SuperApp.instance.disposed")
        }

        // The cast throws if the current activity is not an ActivityHost.
        val activity = EitriInstanceState.of(superApp.instanceId).currentActivity() as ActivityHost

        val registered = activity.webFlowRegistry.register(cont)
        // When registration is refused, nothing is launched and the continuation is not resumed
        // here.
        if (!registered) return@suspendCancellableCoroutine

        val data = WebFlowActivityExtraModel(
            dataModel,
            WebFlowController.initialized
        )

        // bridge opt-in: both fields or neither
        val bridgeName = dataModel.bridgeName
        val bridgeChannel = flowInput.bridgeChannel
        val session = if (bridgeName != null && !bridgeChannel.isNullOrBlank()) {
            val hostActivity = host.activityRef.get()
                ?: throw Exception("SuperApp.instance.disposed")
            WebFlowEventReceiver(
                bridgeName,
                bridgeChannel,
                WeakReference(hostActivity),
            )
        } else null

        // deactivate any in-flight flow before publishing the new receiver
        val previous = WebFlowController.instance
        // The old receiver is marked inactive and cleared before the new one is published, so two
        // receivers are never both current.
        if (previous != null) {
            previous.active = false
            WebFlowController.instance = null
        }
        WebFlowController.instance = session

        val intent = Intent(activity, EitriWebFlowActivity::class.java)
            .putExtra("EXTRA_WEB_FLOW_INPUT", JsonUtils.baseGson.toJson(data))
        if (session != null) {
            intent.putExtra("EXTRA_WEB_FLOW_EVENT_MESSENGER", session.messenger)
        }

        cont.invokeOnCancellation(WebFlowCancellationHandler(session))
        activity.startActivityForResult(intent, 2026)
    }
}
