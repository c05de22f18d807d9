/*
 * Carries results from native service calls back into the Eitri App in a WebView by injecting
 * JavaScript that calls window.EITRI.connector. processEitriAppMessage launches a Main-thread
 * coroutine that runs the request through SuperAppService.invokeMethod. It then answers the
 * caller's promise, matched by promiseId, with resolvePromise or rejectPromise, unless the result
 * is the doNotAnswer marker. Every outgoing script goes through injectJS, which targets the
 * WebView held weakly in webViewInstance. Each processed message replaces that reference, so later
 * notifications and back events go to the WebView that sent the latest message.
 */
package tech.pritafen.eitri.android.service

import android.util.Log
import android.webkit.WebView

import androidx.core.view.ViewCompat

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tech.pritafen.eitri.android.service.model.BridgeMessageInput
import tech.pritafen.eitri.android.service.model.BridgeMessageOutput
import tech.pritafen.eitri.android.service.model.SpecialReturnTypes
import tech.pritafen.eitri.android.service.model.SuperAppServiceError
import tech.pritafen.eitri.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.eitri.android.utils.JsonUtils

/**
 * Android Service class to send message to Eitri App
 */
class EitriAppMessageProcessor(service: SuperAppService) {
    private val superAppService = service

    private val gson = JsonUtils.baseGson
    private val gsonOnlyExposed = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    /**
     * Held weakly so that this processor does not keep a destroyed WebView alive. Once the WebView
     * is collected, get() returns null and injectJS evaluates nothing.
     */
    var webViewInstance = WeakReference<WebView>(null)

    companion object {
        const val LOG_TAG = "MessageProcessor"
        const val APP_CONNECTOR_ON_WINDOW = "window.EITRI.connector"
    }

    fun processEitriAppMessage(messageIn: BridgeMessageInput, webView: WebView) {
        // This catch only covers failures that happen before the coroutine starts. Errors thrown
        // while the method runs are handled inside processEitriAppMessageSuspend.
        try {
            if (isDebugMode()) {
                Log.d(LOG_TAG, "EitriAppMessageProcessor.processEitriAppMessage $messageIn")
            }
            // The Main dispatcher keeps the later evaluateJavascript calls on the UI thread, which
            // WebView requires.
            CoroutineScope(Dispatchers.Main).launch {
                processEitriAppMessageSuspend(messageIn, webView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this.rejectPromise(messageIn.promiseId, e.message)
        }
    }

    suspend fun processEitriAppMessageSuspend(messageIn: BridgeMessageInput, webView: WebView) {
        this.webViewInstance = WeakReference(webView)
        try {
            val res = this.superAppService.invokeMethod(messageIn, webView)
            // With the doNotAnswer marker the promise stays pending, and no script is injected for
            // it here.
            if (res == SpecialReturnTypes.doNotAnswer) return
            this.resolvePromise(messageIn.promiseId, res)
        } catch (e: SuperAppServiceError) {
            this.rejectPromise(messageIn.promiseId, e.details)
        } catch (e: InvocationTargetException) {
            Log.e(LOG_TAG, "error invoking method ${messageIn.methodName}", e)
            // Reflection wraps the real failure, so the message of its cause is sent rather than
            // the wrapper's own message.
            this.rejectPromise(messageIn.promiseId, e.cause?.message)
        } catch (e: JsonParseException) {
            Log.e(LOG_TAG, "error invoking method ${messageIn.methodName} PARSE ERROR", e)
            this.rejectPromise(messageIn.promiseId, "Eitri.MessageProcessor.parse.error")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "error invoking method ${messageIn.methodName}", e)
            this.rejectPromise(messageIn.promiseId, e.message)
        }
    }

    /**
     * res is inserted verbatim as the JSON value, so it must already be valid JSON text, and
     * promiseId goes inside quotes without escaping. Example: success false with res {"code":1}
     * calls the connector's rejectPromise, and res holds that object.
     */
    fun rawAnswerPromise(promiseId: String, res: String, success: Boolean) {
        val methodName = if (success) "resolvePromise" else "rejectPromise"
        val messageJSON = """
            {
                "methodName": "$methodName",
                "promiseId": "$promiseId",
                "res": $res
            }
        """
        val connectorScript = """
            try {
                $APP_CONNECTOR_ON_WINDOW.$methodName($messageJSON);
            } catch(e) {
                console.debug('Error SuperApp.$methodName${'$'}({methodName: $methodName${'$'}, promiseId: $promiseId, res: {/*...*/}})');
                console.debug(e.message);
            }
        """
        this.injectJS(connectorScript)
    }

    fun resolvePromise(promiseId: String, res: Any?) {
        val bridgeMessageOutput = BridgeMessageOutput("resolvePromise", promiseId, res)
        val messageJSON = this.gson.toJson(bridgeMessageOutput)
        val script = """
            try {
                $APP_CONNECTOR_ON_WINDOW.resolvePromise($messageJSON);
            } catch(e) {
                console.debug('Error SuperApp.resolvePromise({methodName: resolvePromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """
        this.injectJS(script)
    }

    fun rejectPromise(promiseId: String, res: Any?) {
        val bridgeMessageOutput = BridgeMessageOutput("rejectPromise", promiseId, res)
        val messageJSON = this.gsonOnlyExposed.toJson(bridgeMessageOutput)
        val script = """
            try {
                $APP_CONNECTOR_ON_WINDOW.rejectPromise($messageJSON);
            } catch(e) {
                console.debug('Error SuperApp.rejectPromise({methodName: rejectPromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """
        this.injectJS(script)
    }

    /**
     * Uses the connector's back navigation when window.EITRI exists. Otherwise, if the page
     * exposes EitriAndroidBridge, it posts a close message with an empty promiseId back to native.
     */
    fun sendNavigationBackEventToEitriApp() {
        val script = """
            try {
                if(window.EITRI){
                    window.EITRI.navigation.back()
                } else {
                    if (window.EitriAndroidBridge) {
                        window.EitriAndroidBridge.postMessage(JSON.stringify( { "methodName": "close", "promiseId": "", "args": {} }))
                    }
                }               
            } catch(e) {
                console.debug('Error EITRI.navigation.back()');
                console.debug(e.message);
            }
        """
        this.injectJS(script)
    }

    fun notifyAppListenerPool(key: AppListenerCommonKeys, data: Any? = null) {
        return notifyAppListenerPool(key.name, data)
    }

    fun notifyAppListenerPool(key: String, data: Any? = null) {
        // Gson turns null data into the text null, so the listener still receives a JSON value.
        val dataJSON = this.gson.toJson(data)
        Log.d(
            "notifyAppListenerPool",
            "($key) (${this.superAppService.getSuperApp().EITRI_MACHINE_INSTANCE_ID})"
        )
        // The optional call on getListenerPool() skips notify when the pool is absent instead of
        // throwing.
        val script = """
            try {
                $APP_CONNECTOR_ON_WINDOW.getListenerPool()?.notify("$key", $dataJSON);
            } catch(e) {
                console.debug('Error getListenerPool().notify($key, ...)');
                console.debug(e.message);
            }
        """
        this.injectJS(script)
    }

    fun injectJS(code: String) {
        // A missing WebView is only logged here; the null-safe apply below is what actually skips
        // the evaluation.
        if (webViewInstance.get() == null) {
            Log.e(
                LOG_TAG,
                "webViewInstance is null, injectJS will be ignored \n $code"
            )
        }
        // Wraps the code so script errors are reported in the console
        val javaScriptCode = """
            try {
               $code
            } catch(e) {
                console.debug("injectJS error: ", e);
            }
            true;
        """

        this.webViewInstance.get()?.apply {
            if (this.handler != null && ViewCompat.isAttachedToWindow(this)) {
                // Only run the script while the WebView is attached to a window
                this.evaluateJavascript(javaScriptCode, null)
            } else {
                Log.e(
                    LOG_TAG,
                    "webViewInstance (${this.hashCode()}) is already destroyed or not available yet, injectJS will be ignored \n $code"
                )
            }
        }
    }

    private fun isDebugMode(): Boolean {
        // Debug logging stays off while the super app has no context, because a null
        // superAppContext falls back to false.
        return this.superAppService.getSuperApp().superAppContext?.debugMode ?: false
    }
}
