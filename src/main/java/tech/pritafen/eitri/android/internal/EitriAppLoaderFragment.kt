/*
 * Hosts a WebView that loads an app's main URL for one machine instance. It shows a spinner, or a
 * loading view supplied by the host, until the page reports it has loaded, and shows an error
 * screen on failure. Input comes from a JSON fragment argument or, failing that, from a cache
 * keyed by an instance id on the activity intent. onCreate resolves that input and registers the
 * fragment with its machine context. onViewCreated then builds the WebView and sends an INIT_APP
 * message, whose listener swaps the spinner for the WebView. Nearly every step looks up the
 * machine through machineInstanceId, so that id must be set first.
 */
package tech.pritafen.eitri.android.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.google.gson.Gson
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import tech.pritafen.eitri.android.models.Cookie
import tech.pritafen.eitri.android.models.SafeAreaInsets
import tech.pritafen.eitri.android.publicModels.EitriAppErrorContext
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity
import tech.pritafen.eitri.eitri_android.R

/**
 * The fragment's state is filled in stages: input and id in onCreate, mainView in onCreateView,
 * and webView inside the coroutine started by onViewCreated.
 */
class EitriAppLoaderFragment : Fragment() {
    /**
     * Assigned only in onCreateView, always either to the inflated layout or to the fallback
     * RelativeLayout, so any method reading it before then throws.
     */
    private lateinit var mainView: View
    /**
     * Stays null when onCreate finds no input; getMachineInstance then restarts the app and
     * throws, and onViewCreated does nothing.
     */
    private var machineInstanceId: String? = null
    private var loaderInput: EitriAppLoaderInput? = null
    /**
     * Filled only when loaderInput is null, from retrieveInput at view-creation time.
     */
    private var pendingInput: EitriAppLoaderInput? = null
    /**
     * Set by onCreateView's catch block so onViewCreated shows the WebView error layout instead of
     * looking for views that were never inflated.
     */
    private var inflationFailed = false
    /**
     * Looked up from mainView inside the view coroutine; createWebView returns early while it is
     * still null.
     */
    private var webView: WebView? = null
    /**
     * Host-built loading view kept so showWebView and a later showLoadingSpinner can remove it
     * from root_layout.
     */
    private var customLoadingView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments take precedence: the JSON is parsed with the shared lazily built Gson, and a
        // null or missing key yields null here.
        val inputFromArguments = arguments?.getString("paramJsonEitriAppLoaderInput")?.let { gsonLazy.value.fromJson(it, EitriAppLoaderInput::class.java) }
        val inputFromCache =
            if (inputFromArguments == null) {
                // The cache lookup happens only without arguments, keyed by the instance id the
                // activity was started with; no id means no input.
                activity?.intent?.getStringExtra("paramEitriMachineInstanceId")?.let { instanceId ->
                    InputCache.getInput(
                        requireContext().applicationContext,
                        instanceId,
                    )
                }
            } else {
                null
            }
        val input = inputFromArguments ?: inputFromCache
        if (input != null) {
            loaderInput = input
            machineInstanceId = input.machineInstanceId
            Log.d("recoverState", "loaderFragment.onCreate ($machineInstanceId)")
            val instanceId = machineInstanceId
            // When the machine manager asks for recovery, loadAppInput runs to completion before
            // onCreate returns, because runBlocking blocks the main thread until it finishes.
            if (ContextProviderHolder.machineManager.shouldRecover(instanceId)) {
                runBlocking { loadAppInput(instanceId, this@EitriAppLoaderFragment) }
            }
            // A weak reference lets the machine context reach this fragment without keeping it
            // alive after it is destroyed.
            getMachineInstance().pendingActivityRef = WeakReference(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If inflation throws, the fallback below keeps the fragment usable with an empty root of
        // the same id.
        try {
            mainView =
                inflater.inflate(
                    R.layout.fragment_eitri_app_loader,
                    container,
                    false,
                )
        } catch (e: Exception) {
            Log.e("EitriAppLoaderFragment", "WebView inflation failed in onCreateView", e)
            inflationFailed = true
            mainView =
                RelativeLayout(requireContext()).apply {
                    // Reusing root_layout lets showWebViewError find and fill this view exactly as
                    // it would the inflated one.
                    id = R.id.root_layout
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                }
        }
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing else in onViewCreated runs after a failed inflation, so no WebView is created.
        if (inflationFailed) {
            showWebViewError()
            return
        }
        // Without an instance id no coroutine starts and the screen stays as inflated.
        machineInstanceId?.let { instanceId ->
            viewLifecycleOwner.lifecycleScope.launch {
                    webView = mainView.findViewById(R.id.wv_eitri)

                    // On API levels below N_MR1 this block is skipped, so the spinner first
                    // appears only when a HANDSHAKE message arrives.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        val instance = getMachineInstance().superApp
                        // With a host loading hook and a known slug, the custom view is added and
                        // immediately removed by showWebView. Otherwise the spinner stays for 1500
                        // ms and the WebView is revealed even if APP_LOADED has not arrived yet.
                        if (instance?.onNativeCall != null && instance.superAppContext?.currentEitriAppContext?.slug?.isNotBlank() == true) {
                            showLoadingSpinner()
                            showWebView("loader.onViewCreated")
                            delay(1)
                        } else {
                            showLoadingSpinner()
                            delay(1500)
                            showWebView("loader.onViewCreated.timeout")
                        }
                    }

                    try {
                        val inputMessageListener =
                            object : InputMessageListener {
                                override fun onMessage(message: MessageEvent) {
                                    try {
                                        when (message.type) {
                                            NativeMessage.HANDSHAKE.code -> {
                                                showLoadingSpinner()
                                            }
                                            NativeMessage.APP_LOADED.code -> {
                                                showWebView("inputMessageListener.onMessage.APP_LOADED")
                                            }
                                        }
                                    } catch (ex: Exception) {
                                        showErrorScreen()
                                    }
                                }
                            }

                        when {
                            loaderInput != null -> {
                                // The WebView is created even when one of the chained lookups
                                // below is null; in that case no INIT_APP message is sent and the
                                // listener is never registered.
                                createWebView(instanceId, loaderInput!!.mainUrl)
                                getMachineInstance().activityRef.get()?.let { activity ->
                                    getMachineInstance().superApp?.eventBridge?.let { eventBridge ->
                                        loaderInput?.let { input ->
                                            getMachineInstance().superApp?.storage?.let { storage ->
                                                activity.createNativeMessageListener(
                                                    eventBridge,
                                                    InputMessage(
                                                        type = NativeMessage.INIT_APP.code,
                                                        data =
                                                            InitAppData(
                                                                title = input.title,
                                                                backendUrl = input.backendUrl,
                                                                appParams = input.appParams,
                                                                storage = storage.copy(),
                                                                superAppParams = null,
                                                            ),
                                                    ),
                                                    inputMessageListener,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            else -> {
                                // If retrieveInput returns null, neither a WebView nor a listener
                                // is created and the spinner state is left as it is.
                                pendingInput =
                                    retrieveInput(
                                        getMachineInstance().activityRef.get(),
                                        instanceId,
                                    )
                                pendingInput?.let {
                                    createWebView(instanceId, it.mainUrl)
                                    getMachineInstance().activityRef.get()?.let { activity ->
                                        getMachineInstance().superApp?.eventBridge?.let { eventBridge ->
                                            getMachineInstance().superApp?.storage?.let { storage ->
                                                activity.createNativeMessageListener(
                                                    eventBridge,
                                                    InputMessage(
                                                        type = NativeMessage.INIT_APP.code,
                                                        data =
                                                            InitAppData(
                                                                title = it.title,
                                                                backendUrl = it.backendUrl,
                                                                appParams = it.appParams,
                                                                storage = storage.copy(),
                                                                superAppParams = null,
                                                            ),
                                                    ),
                                                    inputMessageListener,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        showErrorScreen()
                    }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown order: stop loading, blank the page, drop the bridge and clients, then destroy.
        // Failures are logged so onDestroy always finishes and clears the field.
        webView?.let {
            try {
                it.stopLoading()
                it.loadUrl("about:blank")
                it.removeJavascriptInterface("EitriAndroidBridge")
                it.webViewClient = WebViewClient()
                it.webChromeClient = null
                it.destroy()
            } catch (e: Exception) {
                Log.e("EitriAppLoaderFragment", "Error during WebView destruction", e)
            }
        }
        webView = null
    }

    /**
     * The argument only labels the log line. Several paths call this, such as the timeout,
     * APP_LOADED and the error screen, so it must tolerate repeat calls.
     */
    fun showWebView(from: String) {
        Log.d("EitriAppLoader", "stopLoading ($from)")

        customLoadingView?.let { v ->
            mainView.findViewById<RelativeLayout>(R.id.root_layout).removeView(v)
        }

        val spinner = mainView.findViewById<ProgressBar>(R.id.loading_spinner)
        // Everything below, including revealing the WebView, is skipped when the layout has no
        // loading_spinner.
        spinner?.let {
            (it.indeterminateDrawable as? AnimatedVectorDrawableCompat)?.clearAnimationCallbacks()
            it.indeterminateDrawable = null
            it.visibility = View.GONE

            val wv = mainView.findViewById<WebView>(R.id.wv_eitri)
            // Autofocus starts only on the transition to visible. For example, if the 1500 ms
            // timeout reveals the WebView first, a later APP_LOADED finds it VISIBLE and does not
            // start a second focus loop.
            val wasGone = wv.visibility != View.VISIBLE
            wv.visibility = View.VISIBLE

            if (wasGone) {
                Log.d("LoaderFragment", "startAutoFocus")
                startAutoFocus(wv, 0)
            }
        }
    }

    /**
     * Never returns without an id: it schedules an app restart and throws, so callers rely on
     * their surrounding try/catch.
     */
    private fun getMachineInstance(): MachineContext {
        val value = machineInstanceId
        return if (value == null) {
            Log.e("recoverState", "force restart by unknown EITRI_MACHINE_INSTANCE_ID on loader")
            EitriRestarter.restartApp(context)
            throw Exception("EitriAppLoaderFragment.empty.bundle")
        } else {
            ContextProviderHolder.machineManager.getOrCreateContext(value)
        }
    }

    /**
     * Replaces the whole root with the WebView error layout. It is used only when inflation
     * failed, so no WebView exists to reveal first.
     */
    private fun showWebViewError() {
        try {
            val rootLayout = mainView.findViewById<RelativeLayout>(R.id.root_layout)
            rootLayout.removeAllViews()

            // The fragment counts as stacked only inside the bottom-tab activity when its id is in
            // that activity's stackedNavigation; otherwise, or with no id, it is false.
            val isInTabStack =
                machineInstanceId?.let { id ->
                    val activity = getMachineInstance().activityRef.get()
                    if (activity is EitriBottomTabViewActivity) {
                        id in activity.stackedNavigation
                    } else {
                        false
                    }
                } ?: false

            if (!isInTabStack) {
                rootLayout.background = null
            } else {
                val typedValue = TypedValue()
                val theme = requireContext().theme
                // resolveAttribute follows references; a nonzero resourceId means a drawable or
                // color resource, otherwise data holds a direct color value.
                val resolved = theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)

                if (!resolved) {
                    rootLayout.background = null
                } else if (typedValue.resourceId != 0) {
                    rootLayout.setBackgroundResource(typedValue.resourceId)
                } else {
                    rootLayout.setBackgroundColor(typedValue.data)
                }
            }

            layoutInflater.inflate(R.layout.activity_eitri_webview_error, rootLayout)
        } catch (e: Exception) {
            Log.e("EitriAppLoaderFragment", "showWebViewErrorScreen.error = (${e.message})", e)
        }
    }

    /**
     * Hides loading UI through showWebView first, so the spinner and any custom view are gone,
     * then replaces all root content with an error view.
     */
    private fun showErrorScreen() {
        try {
            showWebView("showErrorScreen")

            val rootLayout = mainView.findViewById<RelativeLayout>(R.id.root_layout)
            rootLayout.removeAllViews()

            val isInTabStack =
                machineInstanceId?.let { id ->
                    val activity = getMachineInstance().activityRef.get()
                    if (activity is EitriBottomTabViewActivity) {
                        id in activity.stackedNavigation
                    } else {
                        false
                    }
                } ?: false

            // Outside a tab stack the root is left transparent; inside one it takes the theme's
            // windowBackground so the screen beneath does not show through.
            if (!isInTabStack) {
                rootLayout.background = null
            } else {
                val typedValue = TypedValue()
                val theme = requireContext().theme
                val resolved = theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)

                if (!resolved) {
                    // Fallback
                    rootLayout.background = null
                } else if (typedValue.resourceId != 0) {
                    // Se for drawable ou cor via resourceId
                    rootLayout.setBackgroundResource(typedValue.resourceId)
                } else {
                    // Se for cor direta
                    rootLayout.setBackgroundColor(typedValue.data)
                }
            }

            val machine = getMachineInstance()
            val instruction = machine.superApp?.onAppEvent
            val slug = machine.superApp?.superAppContext?.currentEitriAppContext?.slug
            // A host onAppEvent hook plus a non-blank slug lets the host build the error view,
            // given the retry and cancel handlers; otherwise the default layout is inflated.
            if (instruction != null && !slug.isNullOrBlank()) {
                rootLayout.addView(
                    instruction(
                        EitriAppErrorContext(slug, getMachineInstance().activityRef.get() is EitriBottomTabViewActivity),
                        rootLayout,
                        ::onRetryClick,
                        ::onCancelClick,
                    ),
                )
            } else {
                layoutInflater.inflate(R.layout.activity_eitri_app_loader_error, rootLayout)

                val retryButton = mainView.findViewById<Button>(R.id.retry_button)
                val cancelButton = mainView.findViewById<Button>(R.id.cancel_button)

                // Cancel is shown outside the tab activity, and inside it only for an id in
                // stackedNavigation, so a tab's root screen offers only retry.
                if (getMachineInstance().activityRef.get() is EitriBottomTabViewActivity) {
                    machineInstanceId?.let { id ->
                        val activity = getMachineInstance().activityRef.get()
                        if (activity is EitriBottomTabViewActivity) {
                            if (id in activity.stackedNavigation) {
                                cancelButton.visibility = View.VISIBLE
                            }
                        }
                    }
                } else {
                    cancelButton.visibility = View.VISIBLE
                }

                cancelButton.setOnClickListener { onCancelClick() }
                retryButton.setOnClickListener { onRetryClick() }
            }
        } catch (e: Exception) {
            // Errors here are printed and swallowed, leaving whatever the root already contains.
            println("EitriAppLoaderFragment.showErrorScreen.error = (${e.message})")
        }
    }

    /**
     * Handle when cancel button is click.
     */
    private fun onCancelClick() {
        // The main-thread scope is not tied to the fragment lifecycle, so cancelLoading still runs
        // if the view is destroyed meanwhile.
        CoroutineScope(Dispatchers.Main).launch {
            cancelLoading(this@EitriAppLoaderFragment)
        }
    }

    /**
     * Handle when retry button is click.
     */
    private fun onRetryClick() {
        // Uses the same unbound main-thread scope as cancel, so retryLoading runs even if the view
        // goes away.
        CoroutineScope(Dispatchers.Main).launch {
            retryLoading(this@EitriAppLoaderFragment)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(
        instanceId: String,
        mainUrl: String,
    ) {
        Log.d("recoverState", "creating webview($machineInstanceId)")

        val machine = getMachineInstance()

        // Safe-area insets are recorded before the page is loaded.
        reportSafeArea(machine)

        val eventBridge = machine.superApp?.eventBridge
        // Without an event bridge no page can talk to the host, so the app is restarted and no
        // WebView setup happens.
        if (eventBridge == null) {
            Log.e("recoverState", "force restart by (${machine.id})")
            EitriRestarter.restartApp(context)
            return
        }
        // The local shadows the field; a view not yet found means nothing is configured.
        val webView = webView ?: return

        // Content debugging is a process-wide WebView setting, so enabling it here affects every
        // WebView in the app.
        if (machine.superApp?.superAppContext?.debugMode == true) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val webSettings =
            webView.settings.apply {
                javaScriptEnabled = true
                setSupportZoom(false)
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
            }

        // The payment request setting is applied only when the installed WebView reports the
        // feature, since the call is not valid otherwise.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
            WebSettingsCompat.setPaymentRequestEnabled(webSettings, true)
        }

        webView.webViewClient = EitriWebViewClient(this, instanceId, eventBridge)

        // The launch starts on Default, but configureWebViewInBackground switches straight to
        // Main, since WebView calls must run on the UI thread.
        CoroutineScope(Dispatchers.Default).launch {
            configureWebViewInBackground(webView, eventBridge, instanceId, mainUrl, this@EitriAppLoaderFragment)
        }
    }

    /**
     * Polls once a second to focus the element marked data-startNativeFocus. Calls with attempts 0
     * to 3 act, so at most four checks over roughly three seconds; attempt 4 stops.
     */
    private fun startAutoFocus(
        webView: android.webkit.WebView,
        attempt: Int = 0,
    ) {
        val activity = getMachineInstance().activityRef.get()
        // The bottom-tab activity never gets automatic focus.
        if (activity is EitriBottomTabViewActivity) return
        if (attempt > 3) {
            Log.d("LoaderFragment", "startAutoFocus: max attempts / stopping")
            return
        }
        val selector = "[data-startNativeFocus=true]"
        val method =
            InputMethodManager::class.java.getMethod(
                "getInputMethodWindowVisibleHeight",
            )
        try {
            // If the WebView is not shown, no further attempt is scheduled and the loop ends.
            if (webView.isShown) {
                // The script yields the element's top offset, or the string "null" when no element
                // matches; only its presence matters, not the number.
                webView.evaluateJavascript(
                    "document.querySelector(\"$selector\")?.getBoundingClientRect()?.top",
                ) { heightStr ->
                    try {
                        // Focus is moved only when the element exists and the keyboard is not
                        // already up. A missing element still leads to a retry one second later.
                        if (heightStr != null && heightStr != "null") {
                            // A detached fragment or missing service ends the callback without
                            // scheduling another attempt.
                            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return@evaluateJavascript
                            val keyboardHeight = method.invoke(imm) as Int
                            if (imm.isAcceptingText && keyboardHeight > 0) {
                                Log.d("LoaderFragment", "startAutoFocus: keyboard is open / stopping")
                                return@evaluateJavascript
                            }
                            focusNativeElement(webView, selector)
                        }
                        // Keeps retrying until the keyboard is open or the attempts run out
                        android.os.Handler(
                            android.os.Looper
                                .getMainLooper(),
                        ).postDelayed({ startAutoFocus(webView, attempt + 1) }, 1000)
                    } catch (ex: Exception) {
                        Log.i("LoaderFragment", "startAutoFocus.error ${ex.message}")
                    }
                }
            }
        } catch (ex: Exception) {
            Log.i("LoaderFragment", "startAutoFocus.error ${ex.message}")
        }
    }

    /**
     * Fills safe-area insets only once per super-app context: the first measurement is kept, and a
     * null context leaves nothing to fill.
     */
    private fun reportSafeArea(machine: MachineContext) {
        val ctx = context ?: return
        val resources = ctx.resources ?: return
        val appContext = machine.superApp?.superAppContext

        if (appContext?.safeAreaInsets == null) {
            appContext?.safeAreaInsets =
                SafeAreaInsets(
                    WindowUtils.getStatusBarHeight(resources),
                    WindowUtils.getNavigationBarHeight(ctx),
                )
        }
        Log.d(
            "EitriAppLoaderFragment",
            "fragment.reportSafeArea safeAreaInsets(${machine.superApp?.superAppContext?.safeAreaInsets})",
        )
    }

    /**
     * Below N_MR1 the spinner just becomes visible with its layout drawable; newer versions use a
     * host view or an animated vector instead.
     */
    private fun showLoadingSpinner() {
        val spinner = mainView.findViewById<ProgressBar>(R.id.loading_spinner)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            spinner.visibility = View.VISIBLE
            return
        } else {
            val machine = getMachineInstance()
            val instruction = machine.superApp?.onNativeCall
            val slug = machine.superApp?.superAppContext?.currentEitriAppContext?.slug
            // A host onNativeCall hook plus a non-blank slug means the host builds the loading
            // view, and the default spinner stays untouched.
            if (instruction != null && !slug.isNullOrBlank()) {
                val rootLayout = mainView.findViewById<RelativeLayout>(R.id.root_layout)!!
                // The view is stored so showWebView can remove it later; one from an earlier
                // HANDSHAKE is removed first.
                customLoadingView?.let { rootLayout.removeView(it) }
                customLoadingView = instruction(slug, rootLayout) as View
                rootLayout.addView(customLoadingView)
            } else {
                // Default spinner: an animated vector drawable whose end callback restarts it,
                // giving a continuous loop until showWebView clears the callbacks.
                val icon =
                    AnimatedVectorDrawableCompat
                        .create(requireContext(), R.drawable.spinner)
                spinner.indeterminateDrawable = icon
                spinner.visibility = View.VISIBLE

                icon?.let { drawable ->
                    drawable.registerAnimationCallback(
                        object : Animatable2Compat.AnimationCallback() {
                            override fun onAnimationEnd(d: Drawable?) {
                                // Restarts only when the drawable is no longer running, avoiding a
                                // reset while an animation is still playing.
                                if (!drawable.isRunning) {
                                    drawable.reset()
                                    drawable.start()
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    companion object {
        /**
         * One Gson instance shared by all fragments, built on first use in onCreate.
         */
        private val gsonLazy = lazy { getGson() }
        private fun getGson(): Gson = JsonUtils.getBaseGson()

        /**
         * Configures the Web View in background.
         */
        private suspend fun configureWebViewInBackground(
            webView: WebView,
            eventBridge: EventBridge,
            instanceId: String,
            mainUrl: String,
            loaderFragment: EitriAppLoaderFragment,
        ) {
            // The bridge is added before loadUrl because a WebView exposes a JavaScript interface
            // only from the next page load onward.
            withContext(Dispatchers.Main) {
                try {
                    webView.addJavascriptInterface(
                        EitriAndroidBridge(eventBridge, instanceId),
                        "EitriAndroidBridge",
                    )
                    webView.loadUrl(mainUrl)
                } catch (e: Exception) {
                    Log.e("EitriAppLoaderFragment", "configureWebViewInBackground error", e)
                    // Any failure adding the bridge or loading the URL replaces the content with
                    // the error screen.
                    loaderFragment.showErrorScreen()
                }
            }
        }

        /**
         * Focuses the element in the page through a javascript: URL, then gives the WebView itself
         * focus so the keyboard targets it. The keyboard is shown now or, if the window lacks
         * focus, deferred to WebViewFocusListener.
         */
        fun focusNativeElement(
            webView: android.webkit.WebView?,
            selector: String,
        ) {
            try {
                webView?.loadUrl("javascript:document.querySelector(\"$selector\")?.focus();")
            } catch (ex: Exception) {
                Log.i("LoaderFragment", "startNativeFocus.error", ex)
                return
            }
            // The safe call above does nothing for a null WebView, so a null one stops here.
            if (webView == null) return
            try {
                webView.requestFocus()
                if (webView.hasWindowFocus()) {
                    focusWhenShown(webView)
                } else {
                    webView.viewTreeObserver.addOnWindowFocusChangeListener(WebViewFocusListener(webView))
                }
            } catch (ex: Exception) {
                Log.i("LoaderFragment", "startNativeFocus.error", ex)
            }
        }

        fun focusWhenShown(webView: android.webkit.WebView) {
            // The keyboard is requested only for a WebView that actually holds focus; post runs it
            // on a later turn of the UI loop.
            if (!webView.isFocused) return
            webView.post { showKeyboard(webView) }
        }

        fun showKeyboard(webView: android.webkit.WebView) {
            val imm = webView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
            imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * Each cookie is set against its own domain independently; one that fails is logged and
         * skipped without stopping the rest.
         */
        fun setCookies(newCookies: ArrayList<Cookie>) {
            val cookieManager = CookieManager.getInstance()
            newCookies.forEach { cookie ->
                try {
                    cookieManager.setCookie(cookie.domain, cookie.toCookieString())
                } catch (e: Exception) {
                    Log.w("EitriAppLoaderFragment", "Error setting cookie: ${e.message}")
                }
            }
        }
    }
}
