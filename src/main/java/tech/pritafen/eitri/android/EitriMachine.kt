/*
 * Public entry point that passes most operations on to one SuperApp it owns: configuration,
 * security setup, running and stopping apps, listeners and UI factories. Its bridge, rawBridge and
 * currentEitriApp objects are built once, when the instance is created, from references into that
 * same SuperApp. They therefore share its services and its message processor. Events and back
 * navigation reach the running app through that processor, either as listener-pool notifications
 * or as injected JavaScript.
 */
package tech.pritafen.eitri.android

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.internal.ExposeMethodReference
import tech.pritafen.eitri.android.internal.ModulesRegistryFacade
import tech.pritafen.eitri.android.internal.RawAnswerPromiseRef
import tech.pritafen.eitri.android.internal.applyCaTrustConfig
import tech.pritafen.eitri.android.models.InternalRunInput
import tech.pritafen.eitri.android.publicModels.BottomTabSimulation
import tech.pritafen.eitri.android.publicModels.CertificatePinningConfig
import tech.pritafen.eitri.android.publicModels.ConfigureInput
import tech.pritafen.eitri.android.publicModels.CustomCaTrustConfig
import tech.pritafen.eitri.android.publicModels.EitriAppErrorContext
import tech.pritafen.eitri.android.publicModels.RunInFrameOutput
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.service.model.CloseEitriAppOptions

class EitriMachine {
    internal val superApp = SuperApp()

    /**
     * This is a getter, not a stored field, so each access reads superApp.apiRegistration.value
     * again.
     */
    val modules: ModulesRegistryFacade get() {
        return superApp.apiRegistration.value
    }

    fun instanceId(): String {
        return superApp.EITRI_MACHINE_INSTANCE_ID
    }

    /*
    *
    * The bridge is the public API for this class, this facade method
    * wraps the logic for expose functions
    *
    * */
    val bridge: Bridge = Bridge(ExposeMethodReference(superApp))

    /**
     * Exposed methods send incoming calls to the raw listener. Answers go back through
     * RawAnswerPromiseRef, which is bound to the same message processor that currentEitriApp uses.
     */
    val rawBridge: RawBridge = RawBridge(
        superApp.dynamicMethodService::exposeMethodsWithRawListener,
        RawAnswerPromiseRef(superApp.eitriAppMessageProcessor)
    )

    /**
     * The private notifyCurrentEitriApp is passed as a function reference. This means
     * EventBus.publish ends up in the message processor's listener pool.
     */
    val currentEitriApp: EitriApp = EitriApp(
        ::notifyCurrentEitriApp,
        superApp.eitriAppMessageProcessor::sendNavigationBackEventToEitriApp
    )

    // Forwards an event on the given channel to the running Eitri app
    private fun notifyCurrentEitriApp(channel: String, data: Any?) {
        superApp.eitriAppMessageProcessor.notifyAppListenerPool(channel, data)
    }


    // ---------------------------------------- METHODS ------------------------------------------


    // Configure

    suspend fun configure(input: ConfigureInput) {
        superApp.configure(input, false)
    }

    /**
     * Returns the live deferred rather than a snapshot of its value. Awaiting it suspends until
     * SuperApp completes it.
     */
    fun isConfigured(): CompletableDeferred<Boolean> {
        return superApp.configured
    }

    suspend fun enableCertificatePinning(config: CertificatePinningConfig) {
        // Runs on the IO dispatcher; the caller suspends until the HTTP client is rebuilt.
        withContext(Dispatchers.IO) { superApp.enableCertificatePinning(config) }
    }

    suspend fun enableCustomCaTrust(config: CustomCaTrustConfig) {
        // Follows the same pattern as certificate pinning: the work runs on Dispatchers.IO and the
        // caller suspends until it finishes.
        withContext(Dispatchers.IO) { superApp.applyCaTrustConfig(config) }
    }

    @Throws(Exception::class)
    fun forceLanguage(language: String) {
        superApp.forceLanguage(language)
    }



    // Run


    suspend fun run(options: RunInput) {
        // The public RunInput is converted to InternalRunInput before it reaches SuperApp.
        // runInFrame uses the same conversion and differs only in the SuperApp method it calls and
        // in the output it returns.
        superApp.run(InternalRunInput.fromRunInput(options))
    }

    suspend fun runInFrame(options: RunInput): RunInFrameOutput {
        return superApp.runInFrame(InternalRunInput.fromRunInput(options))
    }

    suspend fun stop() {
        // Closes the whole navigation stack.
        superApp.eitriAppStackService.close(CloseEitriAppOptions(closeStack = true))
    }



    // Listeners


    fun addOnStopListener(fn: (String) -> Unit) {
        superApp.addOnStopListener(fn)
    }

    fun addOnDeviceShakeListener(fn: (Context) -> Unit) {
        superApp.addOnDeviceShakeListener(fn)
    }

    fun setOnCriticalUpdateRequiredListener(fn: () -> Unit) {
        // This is a plain assignment, so a second call replaces the first function.
        superApp.onCriticalUpdateRequired = fn
    }



    // UIFactories

    fun setLoadingAnimationGeneratorFunction(fn: (String, RelativeLayout) -> View) {
        superApp.loadingAnimationGeneratorFunction = fn
    }

    fun setCustomErrorScreenGeneratorFunction(fn: (
        appEvent: EitriAppErrorContext,
        rView: RelativeLayout,
        onDismiss: () -> Unit,
        onSuccess: () -> Unit) -> (View)) {

        superApp.errorScreenGeneratorFunction = fn
    }

    /**
     * The provider is a suspend function, so it may do asynchronous work before it returns the tab
     * UI.
     */
    fun setBottomTabSimulationViewProvider(fn: suspend (tabContext: BottomTabSimulation) -> EitriCustomAbstractTabUI) {
        superApp.bottomTabSimulationViewProvider = fn
    }



    // Inner methods


    suspend fun createReplica(): EitriMachine {
        return superApp.createEitriMachineReplica()
    }

    // Asks the running app to navigate back, or closes it when the Eitri runtime is not loaded
    fun sendBackCommand() {
        // Any error thrown by the script is caught and only logged with console.debug. If neither
        // window.EITRI nor window.EitriAndroidBridge exists, the script does nothing.
        superApp.eitriAppMessageProcessor.injectJS(
            """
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
        )
    }

    suspend fun getRemoteConfigs(): JSONObject
    {
        // The result is turned into a string and parsed again, so the caller gets its own
        // JSONObject. If that text is not a JSON object, the constructor throws JSONException.
        return JSONObject(superApp.superAppService.getRemoteConfigs().toString())
    }

    companion object {
        const val TAG_RECOVER_STATE = "recoverState"
    }

    suspend fun prefetchResources(context: Context){
        // The second argument is true here, while configure passes false to its own SuperApp call.
        superApp.prefetchResources(context, true)
    }
}
