/*
 * Bridges calls from a WebView-hosted app to SuperAppService and sends the answers back as
 * injected JavaScript. dispatchMessage drops messages from WebViews whose hash code is in the
 * disposed set; otherwise it launches handleMessage, which makes the sender the target, invokes
 * the service and resolves or rejects the promise by id. Every outgoing script goes through
 * injectJs, which runs on the main thread against whatever WebView webViewRef holds at that
 * moment. The service is held weakly, so once it is collected, requests end in a rejection instead
 * of a call.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.eitri.android.service.SuperAppService
import tech.pritafen.eitri.android.service.model.BridgeMessageInput
import tech.pritafen.eitri.android.service.model.BridgeMessageOutput
import tech.pritafen.eitri.android.service.model.SpecialReturnTypes
import tech.pritafen.eitri.android.service.model.SuperAppServiceError
import tech.pritafen.eitri.android.utils.JsonUtils

/**
 * Keeps only weak references to the service and the WebView; disposal is tracked by WebView hash
 * codes, which are never removed from the set.
 */
class MessageProcessor(
    service: SuperAppService?,
) {
    /**
     * Weak so that this processor does not keep the service reachable; it is re-read on every use.
     */
    private val service = WeakReference(service)
    private val baseGson: Gson = JsonUtils.baseGson
    private val exposeGson: Gson =
        GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create()
    /**
     * Holds the hash codes of replaced target WebViews; it is synchronized because it is read and
     * written from Default-dispatcher threads as well as the callers' threads.
     */
    private val disposedComponents = Collections.synchronizedSet(mutableSetOf<Int?>())

    // Weak reference to the WebView that scripts are injected into.
    @Volatile
    var webViewRef: WeakReference<WebView?> = WeakReference(null)

    // Switches the target WebView; the replaced one is marked as disposed so that later
    // messages and attributions coming from it are dropped.
    fun updateWebView(newWeakRef: WeakReference<WebView?>) {
        val currentRef = webViewRef
        val currentView = currentRef.get()
        val newWebView = newWeakRef.get()
        // A missing view maps to 0, the same value currentHash uses, so a change from null to null
        // is not treated as a switch.
        val newHash = newWebView?.hashCode() ?: 0

        // If the new attribution is one of the discarded ones, we discard.
        if (disposedComponents.contains(newWebView?.hashCode())) {
            Log.i(TAG, "discarding attribution of an already disposed component = $newHash")
            return
        }

        val currentHash = currentView?.hashCode() ?: 0
        // Example: the target has hash 111 and a message arrives from view 222, so 111 is stored
        // and later messages from 111 are dropped in dispatchMessage; with no current view, 0 is
        // stored.
        if (currentHash != newHash) {
            // If the current reference is different from the new
            // assignment or null, it is added to the disposed components.
            disposedComponents.add(currentView.hashCode())
            Log.d(TAG, "Added component $currentHash to discarded set | new ($newHash)")
        }
        webViewRef = newWeakRef
    }

    /**
     * Returns at once; the answer arrives later through resolvePromise or rejectPromise.
     */
    fun dispatchMessage(
        bridgeMessageInput: BridgeMessageInput,
        webView: WebView,
    ) {
        if (disposedComponents.contains(webView.hashCode())) {
            Log.i(TAG, "discarding message for an already disposed component = ${webView.hashCode()}")
            return
        }

        try {
            // Each message gets a fresh scope on Default, so messages run concurrently and in no
            // guaranteed order; this catch only sees errors raised while launching, since
            // handleMessage catches its own.
            val jobScope = CoroutineScope(Dispatchers.Default)
            jobScope.launch {
                handleMessage(bridgeMessageInput, webView)
            }
        } catch (error: Exception) {
            Log.e(TAG, "processEitriAppMessage.error", error)
            rejectPromise(bridgeMessageInput.promiseId, error.message)
        }
    }

    // Invokes the requested method on the service and settles the promise with its result.
    private suspend fun handleMessage(
        bridgeMessageInput: BridgeMessageInput,
        webView: WebView,
    ) {
        // Makes the sender the target before anything is injected, so the answer reaches the
        // WebView that asked; if the sender is already disposed, the target stays as it was.
        updateWebView(WeakReference(webView))

        val weakInitControl =
            this@MessageProcessor
                .service
                .get()
                .let {
                    if (it == null) {
                        Log.w(TAG, "SuperAppService disposed, background operation will be skipped")
                    }
                    it
                }
        val superAppInstance =
            weakInitControl
                ?.getSuperAppInstanceOrNull()
        val superAppContext = superAppInstance?.superAppContext

        if (weakInitControl != null && superAppInstance != null && superAppContext != null) {
            if (superAppContext.debugMode) {
                Log.d(TAG, "processEitriAppMessage $bridgeMessageInput")
            }
        }
        try {
            // If the service has been collected, requireService throws a plain Exception, and the
            // last catch turns it into a rejection with SuperAppService.instance.disposed.
            val result = requireService().invokeMethod(bridgeMessageInput, webView)

            // This is an identity check against a sentinel: the invoked method asked for no reply,
            // so this promise is not settled here.
            if (result === SpecialReturnTypes.doNotAnswer) {
                return
            }

            resolvePromise(bridgeMessageInput.promiseId, result)
        } catch (error: SuperAppServiceError) {
            rejectPromise(bridgeMessageInput.promiseId, error.details)
        } catch (error: InvocationTargetException) {
            Log.e(TAG, "error invoking method ${bridgeMessageInput.methodName}", error)
            rejectPromise(bridgeMessageInput.promiseId, error.cause?.message)
        } catch (error: JsonParseException) {
            Log.e(TAG, "error invoking method ${bridgeMessageInput.methodName} PARSE ERROR", error)
            rejectPromise(bridgeMessageInput.promiseId, "Eitri.MessageProcessor.parse.error")
        } catch (error: Exception) {
            Log.e(TAG, "error invoking method ${bridgeMessageInput.methodName}", error)
            rejectPromise(bridgeMessageInput.promiseId, error.message)
        }
    }

    /**
     * Settles a promise from ready-made JSON: res is inserted unescaped, so it must already be a
     * valid JSON value such as {"a":1} or "text", and promiseId must not contain a double quote.
     */
    fun settlePromise(
        promiseId: String,
        res: String,
        success: Boolean,
    ) {
        val stateSignature = if (success) "resolvePromise" else "rejectPromise"
        val data =
            """
            {
                "methodName": "$stateSignature",
                "promiseId": "$promiseId",
                "res": $res
            }
        """
        injectJs(
            """
            try {
                window.EITRI.connector.$stateSignature($data);
            } catch(e) {
                console.debug('Error SuperApp.${stateSignature}$({methodName: ${stateSignature}$, promiseId: $promiseId, res: {/*...*/}})');
                console.debug(e.message);
            }
        """,
        )
    }

    /**
     * Serializes the whole BridgeMessageOutput with baseGson and passes it to the page's
     * resolvePromise.
     */
    fun resolvePromise(
        promiseId: String,
        value: Any?,
    ) {
        val methodName = "resolvePromise"
        val data = BridgeMessageOutput(methodName, promiseId, value)
        injectJs(
            """
            try {
                window.EITRI.connector.resolvePromise(${baseGson.toJson(data)});
            } catch(e) {
                console.debug('Error SuperApp.resolvePromise({methodName: resolvePromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """,
        )
    }

    fun rejectPromise(
        promiseId: String,
        value: Any?,
    ) {
        val methodName = "rejectPromise"
        val data = BridgeMessageOutput(methodName, promiseId, value)
        injectJs(
            """
            try {
                window.EITRI.connector.rejectPromise(${exposeGson.toJson(data)});
            } catch(e) {
                console.debug('Error SuperApp.rejectPromise({methodName: rejectPromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """,
        )
    }

    /**
     * Pushes an event to the page's listener pool; the optional call makes it do nothing when the
     * page has no pool, and eventName is placed unescaped inside a quoted string.
     */
    fun notifyListeners(
        eventName: String,
        value: Any?,
    ) {
        val data = baseGson.toJson(value)
        val tag = "notifyAppListenerPool"
        val weakInitControl =
            this@MessageProcessor.service.get().let {
                if (it == null) {
                    Log.w(TAG, "SuperAppService disposed, background operation will be skipped")
                }
                it
            }
        val instanceId = weakInitControl?.getSuperAppInstanceOrNull()?.instanceId
        Log.d(tag, "($eventName) ($instanceId)")
        injectJs(
            """
            try {
                window.EITRI.connector.getListenerPool()?.notify("$eventName", $data);
            } catch(e) {
                console.debug('Error getListenerPool().notify($eventName, ...)');
                console.debug(e.message);
            }
        """,
        )
    }

    /**
     * With no target WebView, the script is only logged and then dropped; the trailing true gives
     * the evaluation a simple result value.
     */
    private fun injectJs(js: String) {
        if (webViewRef.get() == null) {
            Log.e(TAG, "webViewInstance is null, injectJS will be ignored \n $js")
        }

        val fullJs =
            """
            try {
               $js
            } catch(e) {
                console.debug("injectJS error: ", e);
            }
            true;
        """

        webViewRef.get()?.let {
            // Main.immediate runs the injection at once when already on the main thread and posts
            // it otherwise, since WebView calls must be made on the main thread.
            val jobScope = CoroutineScope(Dispatchers.Main.immediate)
            jobScope.launch {
                it.injectJavaScriptWithoutException(js, fullJs)
            }
        }
    }

    private fun requireService(): SuperAppService = this@MessageProcessor.service.get() ?: throw Exception("SuperAppService.instance.disposed")

    private companion object {
        const val TAG = "MessageProcessor"
    }
}
