/*
 * Opens a web flow in EitriWebFlowActivity and suspends the caller until the player activity
 * resumes the continuation it is handed. start checks the URL, API level and allowed domains, then
 * serializes the input with the current persistentStorage flag into the intent, optionally adding
 * a messenger for page-to-app messages. Two shared companion flags govern disableDataPersistence:
 * once start has run, that call throws unless persistence was already off. injectJs targets
 * whichever flow activity is currently registered.
 */
package tech.pritafen.eitri.android.service

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import kotlinx.coroutines.suspendCancellableCoroutine

import tech.pritafen.eitri.android.SuperApp
import java.lang.ref.WeakReference
import tech.pritafen.eitri.android.internal.WebFlowEventReceiver
import tech.pritafen.eitri.android.service.model.WebFlowActivityExtraModel
import tech.pritafen.eitri.android.service.model.WebFlowDataModel
import tech.pritafen.eitri.android.service.model.WebFlowInjectJsInput
import tech.pritafen.eitri.android.service.model.WebFlowInput
import tech.pritafen.eitri.android.service.model.WebFlowOutput
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity
import tech.pritafen.eitri.android.views.EitriWebFlowActivity

class WebFlowService(private val superApp: SuperApp) {

    companion object {
        var persistentStorage: Boolean = true
        var canCallDisableDataPersistence: Boolean = true
        const val REQUEST_CODE_WEB_FLOW = 2026
        const val REQUEST_ERROR_CODE = "WEB_FLOW_ERROR"
        /**
         * An allowedDomains entry equal to this lets any start URL host through.
         */
        const val ALLOW_ALL_DOMAINS = "*"
    }

    suspend fun start(input: WebFlowInput): WebFlowOutput {
        val url = Uri.parse(input.startUrl)
            ?: throw Exception("WebFlowService.invalid.url")
        // Devices below API 28 (Android 9) fail here, before anything is launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw Exception("android.9.api.28.required")
        }
        // The host must match an entry exactly: a URL on sub.example.com is rejected when only
        // example.com is listed, unless "*" is present.
        if (!(input.allowedDomains.contains(url.host) || input.allowedDomains.contains(
                ALLOW_ALL_DOMAINS
            ))
        ) {
            throw Exception("WebFlowService.url.not.allowed: ${input.startUrl}")
        }
        // From here on, disableDataPersistence can no longer switch persistence off, even if this
        // start fails later.
        canCallDisableDataPersistence = false
        // The flow's page can send messages to the eitri-app through a bridge object, which reach
        // the page as events on "user-<bridgeChannel>" while the flow runs.
        val dataModel = WebFlowDataModel.fromWebFlowInput(input)
        val bridgeName = dataModel.bridgeName
        val bridgeChannel = input.bridgeChannel
        // A receiver, and so a messenger extra, exists only when there is both a bridge name and a
        // non-blank channel.
        val session = if (bridgeName != null && !bridgeChannel.isNullOrBlank()) {
            WebFlowEventReceiver(bridgeName, bridgeChannel, WeakReference(superApp))
        } else null
        // The finally block deactivates the receiver on success, error and cancellation alike.
        try {
            return suspendCancellableCoroutine { continuation ->
                val context = superApp.getEitriMachineContext().getAndroidUIContext() as EitriAppBasePlayerActivity
                context.webFlowStartCallback = continuation
                // persistentStorage is captured here, at launch time.
                val activityModel =  WebFlowActivityExtraModel(dataModel, persistentStorage)
                val intent = Intent(context, EitriWebFlowActivity::class.java).apply {
                    this.putExtra(
                        "EXTRA_WEB_FLOW_INPUT",
                        JsonUtils.baseGson.toJson(activityModel)
                    )
                    session?.let { putExtra("EXTRA_WEB_FLOW_EVENT_MESSENGER", it.messenger) }
                }
                context.startActivityForResult(intent, REQUEST_CODE_WEB_FLOW)
            }
        } finally {
            // Messages that arrive after the flow ended are dropped.
            session?.active = false
        }
    }

    /**
     * Returns silently when persistence is already off, so repeat calls succeed; otherwise it
     * works once, and only before any start.
     */
    fun disableDataPersistence() {
        if (!persistentStorage) {
            return
        }
        if (!canCallDisableDataPersistence) {
            Log.i("WebFlowActivity", "disableDataPersistence.error")
            throw Exception("WebFlowService.webflow.disableDataPersistence.not.available")
        }
        canCallDisableDataPersistence = false
        persistentStorage = false
    }

    fun injectJs(input: WebFlowInjectJsInput) {
        // activeInstance is a weak reference, so a flow activity that has been collected reads as
        // not running.
        val activity = EitriWebFlowActivity.activeInstance.get()
            ?: throw Exception("WebFlowService.webFlow.not.running")
        activity.injectJs(input.code)
    }
}
