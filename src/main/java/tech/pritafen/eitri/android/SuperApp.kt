/*
 * Holds a host app's Eitri configuration and drives the opening and closing of an Eitri app
 * player. configure must come first: it fills superAppContext, sets up storage, pinning and cache,
 * then completes configured and may prefetch. run and runInFrame both go through prepareToRun,
 * which guards with hasAppRunning, loads the player input and starts the app stack; run then
 * starts a loader activity while runInFrame returns a fragment. closeNativeView and
 * freePlayerResources undo this, clear the flag and notify stop listeners. Replicas copy the
 * host's settings and are configured with isReplica set, which skips completing configured and the
 * prefetch.
 */
package tech.pritafen.eitri.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.RelativeLayout
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.eitri.android.contracts.AppContext
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.internal.ExposeMethodReference
import tech.pritafen.eitri.android.internal.InputCache
import tech.pritafen.eitri.android.internal.ModulesRegistryFacade
import tech.pritafen.eitri.android.internal.applyCaTrustConfig
import tech.pritafen.eitri.android.models.EitriAppPlayerInput
import tech.pritafen.eitri.android.models.InternalRunInput
import tech.pritafen.eitri.android.models.MultiWorkspaceContext
import tech.pritafen.eitri.android.models.SuperAppContext
import tech.pritafen.eitri.android.publicModels.BottomTabSimulation
import tech.pritafen.eitri.android.publicModels.CertificatePinningConfig
import tech.pritafen.eitri.android.publicModels.ConfigureInput
import tech.pritafen.eitri.android.publicModels.EitriAppErrorContext
import tech.pritafen.eitri.android.publicModels.RunInFrameOutput
import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.pritafen.eitri.android.publicModels.Theme
import tech.pritafen.eitri.android.publicModels.ThemeConfig
import tech.pritafen.eitri.android.service.CacheService
import tech.pritafen.eitri.android.service.CertificatePinnerService
import tech.pritafen.eitri.android.service.DynamicMethodService
import tech.pritafen.eitri.android.service.EitriAppMessageProcessor
import tech.pritafen.eitri.android.service.EitriAppOnStack
import tech.pritafen.eitri.android.service.EitriAppPlayerService
import tech.pritafen.eitri.android.service.EitriAppStackService
import tech.pritafen.eitri.android.service.EitriMultiWorkspaceBottomTabViewSimulatorService
import tech.pritafen.eitri.android.service.EnvNames
import tech.pritafen.eitri.android.service.EnvironmentService
import tech.pritafen.eitri.android.service.GeolocationService
import tech.pritafen.eitri.android.service.model.GeolocationCheckInput
import tech.pritafen.eitri.android.service.model.GeolocationRequestInput
import tech.pritafen.eitri.android.service.StorageService
import tech.pritafen.eitri.android.service.SuperAppService
import tech.pritafen.eitri.android.service.WebviewWarmupService
import tech.pritafen.eitri.android.service.model.CloseEitriAppOptions
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.pritafen.eitri.android.service.model.MethodType
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.internal.NetworkMonitor
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity
import tech.pritafen.eitri.android.views.EitriAppLoaderActivity
import tech.pritafen.eitri.android.views.EitriAppLoaderFragment
import tech.pritafen.eitri.android.views.EitriAppLoaderInput

/**
 * Each instance registers itself in EitriMachineContextManager under its random id in the init
 * block below, so the context and this object can find each other through that id.
 */
class SuperApp {

    /**
     * Random per instance; the same id keys the context manager entry, the InputCache entry and
     * the intent extra, and is passed to every stop listener.
     */
    var EITRI_MACHINE_INSTANCE_ID: String = UUID.randomUUID().toString()

    /**
     * Looked up on each call rather than cached, so it always reads the manager entry for the
     * current id.
     */
    fun getEitriMachineContext(): EitriMachineContext {
        return EitriMachineContextManager.getInstance(EITRI_MACHINE_INSTANCE_ID)
    }
    companion object {
        const val API_LEVEL = 28
        const val DOCTOR_SLUG = "eitri-doctor"
        /**
         * Shared by every instance in the process; set once prefetchResources gets past its checks
         * and fetches the config, so later calls from any instance skip prefetching.
         */
        var prefetcherInitialized = false
        /**
         * Used by configure when ConfigureInput has no theme; light and dark share the same
         * background.
         */
        val defaultTheme: ThemeConfig = ThemeConfig(
            light = Theme(backgroundColor = "#fff"),
            dark = Theme(backgroundColor = "#fff")
        )
    }

    var superAppContext: SuperAppContext? = null
    /**
     * Set by prepareToRun, cleared when a run fails and by freePlayerResources; while true,
     * configure and any further run are refused.
     */
    var hasAppRunning: Boolean = false
    /**
     * Set on replicas by createEitriMachineReplica; it makes configure skip completion and
     * prefetch, and makes freePlayerResources remove the whole context entry.
     */
    var isReplica: Boolean = false
    /**
     * Reset to true by freePlayerResources when a player closes.
     */
    var allowBackNavigationOnRoot = true
    /**
     * The message processor below is built from this same service, so this field must stay
     * declared above it: Kotlin runs property initializers in textual order.
     */
    var superAppService: SuperAppService = SuperAppService(this)
    var eitriAppMessageProcessor: EitriAppMessageProcessor =
        EitriAppMessageProcessor(superAppService)
    var environmentService: EnvironmentService = EnvironmentService()
    var dynamicMethodService: DynamicMethodService = DynamicMethodService(this)
    var eitriAppPlayerService: EitriAppPlayerService = EitriAppPlayerService(this)
    /**
     * Null until configure runs, and left unchanged by configure in the LOCAL environment, so it
     * is null there unless set earlier.
     */
    var cacheService: CacheService? = null
    var certificatePinnerService: CertificatePinnerService = CertificatePinnerService()
    var eitriAppStackService: EitriAppStackService = EitriAppStackService(this)
    var workspaceBottomSimulationService: EitriMultiWorkspaceBottomTabViewSimulatorService =
        EitriMultiWorkspaceBottomTabViewSimulatorService()
    var loadingAnimationGeneratorFunction: ((String, RelativeLayout) -> View)? = null
    var errorScreenGeneratorFunction:
            ((EitriAppErrorContext, RelativeLayout, () -> Unit, () -> Unit) -> View)? = null

    /**
     * Called by freePlayerResources with this instance's id; a listener that throws has its stack
     * trace printed and the rest still run.
     */
    val onStopListener: MutableList<(String) -> Unit> = mutableListOf()

    /**
     * Replicas receive a copy of this list at creation, so listeners added to the original
     * afterwards do not reach an existing replica.
     */
    val onDeviceShakeListener: MutableList<(Context) -> Unit> = mutableListOf()

    /** Called when a refreshed environment config requires a newer host (CriticalUpdateChecker). */
    var onCriticalUpdateRequired: (() -> Unit)? = null

    /** Gives the tab UI of a simulated bottom tab view; without it the built-in tab bar is used. */
    var bottomTabSimulationViewProvider: (suspend (BottomTabSimulation) -> EitriCustomAbstractTabUI)? = null

    /**
     * The module registry that EitriMachine.modules hands the host. A module's methods are exposed
     * like the host's own, under the module's namespace and version.
     */
    val apiRegistration: Lazy<ModulesRegistryFacade> = lazy {
        ModulesRegistryFacade({
            // Each call resolves the context anew, so currentActivity gives whichever player
            // activity is current at call time, or null when none is open.
            object : AppContext {
                override fun androidContext(): Context = getEitriMachineContext().getAndroidContext()
                override fun currentActivity(): Activity? = getEitriMachineContext().currentPlayerActivity
            }
        }, ExposeMethodReference(this))
    }

    /**
     * Both checks run before any state is touched, so a refused call leaves the earlier
     * configuration as it was.
     */
    suspend fun configure(input: ConfigureInput, isReplica: Boolean = false) {
        if (hasAppRunning) {
            throw Exception("SuperAppErrors.unableToConfigureWhileRunningEitriApps")
        }

        if (input.environmentKey.isBlank()) {
            throw Exception("Eitri.environmentKey.missing")
        }

        val eitriMachineContext = getEitriMachineContext()
        // Reads app details from the given context into this instance's machine context before
        // anything that depends on it.
        eitriMachineContext.extractAppContextInfos(input.context)

        NetworkMonitor.registerNetworkCallback(input.context)
        StorageService.createDefaultStorageService(input.context)

        // Replaced as a whole, so forceLanguage and multiWorkspaceContext set before a reconfigure
        // are lost; createEitriMachineReplica copies them back after configuring a replica.
        superAppContext = SuperAppContext(
            version = input.version,
            environmentKey = input.environmentKey,
            theme = input.theme ?: defaultTheme,
            debugMode = input.debugMode,
            packageName = input.context.packageName,
            showWorkspaceBanner = input.showWorkspaceBanner,
            alternativeInfrastructure = input.alternativeInfrastructure,
            maxConfigureTimeout = input.maxConfigureTimeout,
        )

        // Pinning is applied only when a config is passed; it can also be turned on later through
        // enableCertificatePinning.
        input.certificatePinningConfig?.let {
            certificatePinnerService.pinForEitriApps(this, it)
        }
        input.customCaTrustConfig?.let {
            applyCaTrustConfig(it)
        }

        // Only non-LOCAL environments get a persistent cache, stored in its own
        // "cacheServiceCollection" storage.
        if (environmentService.env.envName != EnvNames.LOCAL.value) {
            cacheService =
                CacheService.createDefaultCacheService(
                    StorageService.createStorageService(
                        input.context,
                        "cacheServiceCollection"
                    ),
                    true
                )
        }

        // A replica keeps cache entries that would otherwise expire at start and returns here, so
        // its configured deferred is never completed by configure and it never prefetches.
        if (isReplica) {
            cacheService?.disableExpireOnStart()
            return
        }

        // A CompletableDeferred completes only once; on a later configure this call returns false
        // and the value stays true.
        configured.complete(true)
        prefetchResources(input.context, input.prefetchResources)
    }

    /**
     * Needs a configured instance and throws invalidState otherwise; the new machine gets the UI
     * generator functions and tab provider before its configure runs.
     */
    suspend fun createEitriMachineReplica(): EitriMachine {
        val eitriMachineCtx = getEitriMachineContext()

        val superAppContext: SuperAppContext =
            this.superAppContext ?: throw Exception("EitriMachineErrors.invalidState")

        return EitriMachine().also {
            it.superApp.isReplica = true
            it.superApp.loadingAnimationGeneratorFunction = this.loadingAnimationGeneratorFunction
            it.superApp.errorScreenGeneratorFunction = this.errorScreenGeneratorFunction
            it.superApp.bottomTabSimulationViewProvider = this.bottomTabSimulationViewProvider
            // Certificate pinning and prefetch are not passed in this input; pinning reaches the
            // replica through copyPropsTo at the end instead.
            it.superApp.configure(
                ConfigureInput(
                    context = eitriMachineCtx.getAndroidContext(),
                    version = superAppContext.version,
                    environmentKey = superAppContext.environmentKey,
                    debugMode = superAppContext.debugMode,
                    alternativeInfrastructure = superAppContext.alternativeInfrastructure,
                    maxConfigureTimeout = superAppContext.maxConfigureTimeout,
                    theme = superAppContext.theme
                ), true
            )
            // Set after configure because configure builds a fresh SuperAppContext that would drop
            // these values; copy() is the data class copy, which is shallow.
            it.superApp.superAppContext?.multiWorkspaceContext =
                superAppContext.multiWorkspaceContext.copy()
            it.superApp.superAppContext?.forceLanguage = superAppContext.forceLanguage
            it.superApp.onDeviceShakeListener.addAll(this.onDeviceShakeListener)
            dynamicMethodService.copyPropsTo(it.superApp.dynamicMethodService)
            certificatePinnerService.copyPropsTo(it.superApp)
        }
    }

    fun enableCertificatePinning(config: CertificatePinningConfig) {
        certificatePinnerService.pinForEitriApps(this, config)
    }

    /**
     * Throws when configure has not run; the next configure replaces the context and drops the
     * forced language.
     */
    fun forceLanguage(language: String) {
        if (this.superAppContext == null) {
            throw Exception("SuperAppErrors.must.call.configure.before.force.language")
        }
        this.superAppContext?.forceLanguage = language
    }

    suspend fun run(runInput: InternalRunInput) {
        // prepareToRun sets hasAppRunning and clears it on its own failures; a refusal because an app
        // runs leaves it set. A failure while opening the player must clear it too, or every later
        // run would be refused.
        val playerInput = prepareToRun(runInput)
        try {
            openPlayerIntent(runInput.context, playerInput, runInput.intentFlags)
        } catch (e: Exception) {
            this.hasAppRunning = false
            throw e
        }
    }

    /**
     * Unlike run, no activity is started: the caller hosts the returned fragment, and the calling
     * context is recorded as the player activity.
     */
    suspend fun runInFrame(runInput: InternalRunInput): RunInFrameOutput {
        val playerInput = prepareToRun(runInput)
        try {
            val fragment = EitriAppLoaderFragment.newInstance(
                JsonUtils.baseGson.toJson(
                    EitriAppLoaderInput(
                        bootstrapUrl = playerInput.uri,
                        albCookie = playerInput.albCookie,
                        theme = playerInput.theme,
                        EITRI_MACHINE_INSTANCE_ID = EITRI_MACHINE_INSTANCE_ID,
                        eitriAppContext = playerInput.eitriAppContext
                    )
                )
            )
            // Throws ClassCastException when the context is not an Activity; the catch below
            // clears hasAppRunning before rethrowing it.
            getEitriMachineContext().currentPlayerActivity = (runInput.context as Activity)
            return RunInFrameOutput(fragment)
        } catch (e: Exception) {
            this.hasAppRunning = false
            throw e
        }
    }

    private suspend fun prepareToRun(
        runInput: InternalRunInput
    ): EitriAppPlayerInput {
        // Thrown before the try, so this refusal does not clear the flag held by the running app.
        if (this.hasAppRunning) {
            throw Exception("EitriRunError.isAlreadyRunning")
        }
        // Set before the suspending load so that any run arriving while it loads is refused.
        this.hasAppRunning = true

        try {
            if (this.superAppContext == null) {
                throw Exception("SuperAppErrors.must.call.configure.before.run.eitri.app")
            }
            // Refreshes the machine context from the caller's context, which may differ from the
            // one given to configure.
            getEitriMachineContext().extractAppContextInfos(runInput.context)
            val playerInput = this.eitriAppPlayerService.loadEitriAppInput(runInput)

            // An input whose uri fails URLUtil.isValidUrl is rejected before the stack is touched.
            if (!URLUtil.isValidUrl(playerInput.uri)) {
                throw Exception("SuperAppErrors.invalidResourceToOpen")
            }

            // The stack starts from this app, with the caller's init params kept as its
            // restoration context.
            this.eitriAppStackService.initStackFromRun(
                EitriAppOnStack(
                    slug = playerInput.eitriAppContext.slug,
                    workspaceId = runInput.workspaceId,
                    restorationContext = runInput.initParams
                )
            )

            this.superAppContext?.currentEitriAppContext = playerInput.eitriAppContext
            return playerInput
        } catch (e: Exception) {
            this.hasAppRunning = false
            throw e
        }
    }

    /**
     * Closes the whole stack; hasAppRunning is not changed in this method itself.
     */
    suspend fun stop() {
        this.eitriAppStackService.close(CloseEitriAppOptions(closeStack = true))
    }

    suspend fun openPlayerIntent(
        context: Context,
        playerInput: EitriAppPlayerInput,
        intentFlags: Int? = null
    ) {
        // A bottom tab simulation runs in a freshly made replica on each call and returns without
        // starting the loader activity or writing InputCache.
        if (playerInput.bottomTabViewSimulation != null) {
            this.workspaceBottomSimulationService.runSimulation(
                simulationDefinition = playerInput.bottomTabViewSimulation,
                context = context,
                eitriMachine = this.createEitriMachineReplica()
            )
            return
        }
        val intent = Intent(context, EitriAppLoaderActivity::class.java)
        // The loader finds its input in the cache under this machine's id, which outlives the
        // process, so Android can recreate the loader after the process died.
        InputCache.put(
            context,
            EITRI_MACHINE_INSTANCE_ID,
            EitriAppLoaderInput(
                bootstrapUrl = playerInput.uri,
                albCookie = playerInput.albCookie,
                theme = playerInput.theme,
                openType = playerInput.openType,
                showWorkspaceBanner = this.superAppContext?.showWorkspaceBanner ?: false,
                EITRI_MACHINE_INSTANCE_ID = EITRI_MACHINE_INSTANCE_ID,
                eitriAppContext = playerInput.eitriAppContext
            )
        )
        // Only the id travels in the intent; the loader reads the rest of its input from
        // InputCache.
        intent.putExtra("paramEitriMachineInstanceId", EITRI_MACHINE_INSTANCE_ID)
        // Callers pass flags such as FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
        intentFlags?.let {
            intent.addFlags(it)
        }
        context.startActivity(intent)
    }

    /**
     * Registers the function as a NATIVE method, the same route the geolocation methods take in
     * the init block below.
     */
    fun exposeMethodToEitriApps(
        namespace: String,
        methodName: String,
        fn: suspend (SharedMethodParams) -> Any?
    ) {
        this.dynamicMethodService.addToExposedMethodsList(
            MethodType.NATIVE,
            namespace,
            methodName,
            fn
        )
    }

    /**
     * Runs on the IO dispatcher and throws when configure has not run; forceRefresh picks a server
     * refresh over the normal lookup, and the result, null included, overwrites
     * superAppContext.environmentConfig.
     */
    suspend fun getEnvironmentConfig(forceRefresh: Boolean = false): ConfigureEitriEnvironmentResponse? {
        return withContext(Dispatchers.IO) {
            val packageName = this@SuperApp.superAppContext?.packageName
                ?: throw Exception("SuperAppErrors.invalidContextConfiguration")
            // The package name check already proved the context exists, so null here comes only
            // from a missing environment key.
            val envKey = this@SuperApp.superAppContext?.environmentKey ?: return@withContext null
            val eitriAppApiService = this@SuperApp.eitriAppPlayerService.eitriAppApiService
            val envConf = if (forceRefresh) {
                eitriAppApiService.forceRefreshEnvironmentConfigFromServer(
                    envKey,
                    packageName
                )
            } else {
                eitriAppApiService.getEnvironmentConfig(envKey, packageName)
            }
            this@SuperApp.superAppContext?.environmentConfig = envConf
            return@withContext envConf
        }
    }

    /**
     * Does nothing before configure because of the safe call; the stored environmentConfig stays
     * until getEnvironmentConfig is called again.
     */
    fun reloadEnvironmentByDevEnvKey(devEnvKey: String, albCookie: String?) {
        this.superAppContext = this.superAppContext?.copy(
            environmentKey = devEnvKey,
            multiWorkspaceContext = MultiWorkspaceContext(
                enabled = true,
                albCookie = albCookie
            )
        )
    }

    /**
     * Unlike run, there is no hasAppRunning check and no stack setup; with no current fragment the
     * input is still loaded and currentEitriAppContext updated, but nothing is shown.
     */
    suspend fun openEitriAppOnCurrentNativeView(runInput: InternalRunInput) {
        println("Eitri.superApp.openEitriAppOnCurrentNativeView = $runInput")
        val playerInput = this.eitriAppPlayerService.loadEitriAppInput(runInput)

        if (!URLUtil.isValidUrl(playerInput.uri)) {
            throw Exception("SuperAppErrors.invalidResourceToOpen")
        }

        this.superAppContext?.currentEitriAppContext = playerInput.eitriAppContext
        this.getEitriMachineContext()
            .currentFragment?.loadEitriApp(
                EitriAppLoaderInput(
                    bootstrapUrl = playerInput.uri,
                    albCookie = playerInput.albCookie,
                    theme = playerInput.theme,
                    openType = playerInput.openType,
                    EITRI_MACHINE_INSTANCE_ID = this@SuperApp.EITRI_MACHINE_INSTANCE_ID,
                    eitriAppContext = playerInput.eitriAppContext
                )
            )
    }

    /**
     * Finishes the current player activity, if any, and then releases the player resources.
     */
    fun closeNativeView() {
        val eitriMachineCtx = getEitriMachineContext()
        println("EitriMachineContext.closeNativeView (${eitriMachineCtx.instanceId})")
        eitriMachineCtx.currentPlayerActivity?.let {
            try {
                // Errors from marking or finishing the activity are only printed, so
                // freePlayerResources still runs.
                if (it is EitriAppBasePlayerActivity) {
                    it.isOnIntentionalFinish = true
                }
                it.finish()
            } catch (e: Exception) {
                println("Eitri.failToClosePlayerActivity ${e.message}")
            }
        }
        freePlayerResources()
    }

    /**
     * A failing media session stop is only logged, so the rest of the cleanup always runs.
     */
    fun freePlayerResources() {
        println("EitriMachineContext.erase.currentPlayerActivity (${EITRI_MACHINE_INSTANCE_ID})")
        try {
            superAppService.mediaSessionService.stop()
        } catch (e: Exception) {
            Log.i("freePlayerResources", "mediaSessionService.stop.error", e)
        }

        // A replica drops its whole context entry; the main instance keeps its entry and clears
        // only the activity and fragment it holds.
        if (this.isReplica) {
            EitriMachineContextManager.removeInstance(EITRI_MACHINE_INSTANCE_ID)
        } else {
            val eitriMachineCtx = getEitriMachineContext()
            eitriMachineCtx.currentPlayerActivity = null
            eitriMachineCtx.currentFragment = null
        }
        this.hasAppRunning = false
        this.allowBackNavigationOnRoot = true

        this.onStopListener.forEach {
            try {
                it(EITRI_MACHINE_INSTANCE_ID)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun addOnStopListener(fn: (String) -> Unit) {
        this.onStopListener.add(fn)
    }

    fun addOnDeviceShakeListener(fn: (Context) -> Unit) {
        this.onDeviceShakeListener.add(fn)
    }

    /**
     * Each listener runs in its own try, so one failure is logged and the rest still get the
     * context.
     */
    fun notifyOnDeviceShake(context: Context) {
        this.onDeviceShakeListener.forEach {
            try {
                it(context)
            } catch (e: Exception) {
                Log.e("SuperApp", "notifyOnDeviceShake.error", e)
            }
        }
    }

    /**
     * Completed with true only by a non-replica configure; callers can await it to wait until
     * configuration is done.
     */
    val configured = CompletableDeferred<Boolean>()

    init {
        // Runs after the properties above are initialized and links the context entry back to this
        // instance.
        EitriMachineContextManager.getInstance(EITRI_MACHINE_INSTANCE_ID).superApp = this
    }

    /** Pages reach the device's location through dynamicMethod, under the namespace "geolocation". */
    val geolocationService = GeolocationService(this)

    init {
        // The page's data is turned to a string and parsed with Gson into the input type;
        // getCurrentLocation ignores the data.
        dynamicMethodService.addToExposedMethodsList(MethodType.NATIVE, "geolocation", "checkPermission", fn = {
            geolocationService.checkPermission(JsonUtils.baseGson.fromJson(it.data.toString(), GeolocationCheckInput::class.java))
        })
        dynamicMethodService.addToExposedMethodsList(MethodType.NATIVE, "geolocation", "requestPermission", fn = {
            geolocationService.requestPermission(JsonUtils.baseGson.fromJson(it.data.toString(), GeolocationRequestInput::class.java))
        })
        dynamicMethodService.addToExposedMethodsList(MethodType.NATIVE, "geolocation", "getCurrentLocation", fn = {
            geolocationService.getCurrentLocation()
        })
    }

    /**
     * The config fetch suspends the caller, but the warmup is launched in a new Main scope and not
     * awaited, so configure returns before it ends.
     */
    suspend fun prefetchResources(androidContext: Context, prefetchResources: Boolean) {
        if (!prefetchResources) {
            return
        }

        if (prefetcherInitialized) {
            return
        }
        // The flag is set only after this call returns, so a fetch that throws leaves it false and
        // a later configure tries again.
        val res = getEnvironmentConfig()
        prefetcherInitialized = true

        println("Eitri.prefetchResources.start")
        CoroutineScope(Dispatchers.Main).launch {
            // Only the app with the doctor slug is warmed up; a null config or one without that
            // app warms nothing.
            res?.let { configRes ->
                val doctor = configRes.apps?.firstOrNull { app -> app.slug == DOCTOR_SLUG }
                doctor?.let {
                    WebviewWarmupService().warmup(androidContext, it.url)
                    println("Eitri.prefetchResources.done")
                }
            }
        }
    }
}
