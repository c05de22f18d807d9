/*
 * Hosts one app inside a WebView and drives its loading, error and keyboard focus. onCreate
 * restores the input and the machine context it names, and onViewCreated calls loadEitriApp. That
 * call themes the layout, shows a loading indicator, and gives the WebView a JavaScript bridge, a
 * navigation guard and cookies before loading the bootstrap URL. The WebViewClient hides the
 * indicator when a page finishes and swaps in an error screen on main-frame or renderer failures.
 * Retry re-runs loadEitriApp with the last input. Every step reaches the machine through
 * eitriMachineContext, which restarts the process when no instance id was restored.
 */
package tech.pritafen.eitri.android.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.jakewharton.processphoenix.ProcessPhoenix

import java.lang.ref.WeakReference
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import tech.pritafen.eitri.android.EitriMachineContext
import tech.pritafen.eitri.android.EitriMachineContextManager
import tech.pritafen.eitri.android.internal.InputCache
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.android.models.SafeAreaInsets
import tech.pritafen.eitri.android.publicModels.EitriAppErrorContext
import tech.pritafen.eitri.android.service.JSBridge
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.utils.ThemeUtils
import tech.pritafen.eitri.android.utils.WorkspaceUtils
import tech.pritafen.eitri.eitri_android.R

/**
 * Argument key under which newInstance stores the input as JSON and onCreate reads it back.
 */
private const val PARAM_JSON_EITRI_APP_LOADER_INPUT = "paramJsonEitriAppLoaderInput"

class EitriAppLoaderFragment : Fragment() {
    /**
     * The view from the loading generator, kept so stopLoading can remove it again.
     */
    private var customLoadingInUse: View? = null
    lateinit var eitriAppLoaderInput: EitriAppLoaderInput
    private lateinit var mainView: View
    /**
     * Set only in onCreate from the restored input; eitriMachineContext depends on it being
     * non-null.
     */
    private var EITRI_MACHINE_INSTANCE_ID: String? = null
    /**
     * Remembered by every loadEitriApp call so retryFunction can repeat the most recent load.
     */
    private var lastEitriAppLoaderInput: EitriAppLoaderInput? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The input comes from the arguments written by newInstance (runInFrame) or, in the
        // loader activity, from the cache under the activity's "paramEitriMachineInstanceId"
        // extra. Without either, eitriAppLoaderInput stays uninitialized and onViewCreated would
        // throw.
        val input = arguments?.getString(PARAM_JSON_EITRI_APP_LOADER_INPUT)
            ?.let { JsonUtils.baseGson.fromJson(it, EitriAppLoaderInput::class.java) }
            ?: activity?.intent?.getStringExtra("paramEitriMachineInstanceId")
                ?.let { InputCache.get(requireContext().applicationContext, it) }
        if (input != null) {
            eitriAppLoaderInput = input
            val eitriMachineInstanceId = eitriAppLoaderInput.EITRI_MACHINE_INSTANCE_ID
            EITRI_MACHINE_INSTANCE_ID = eitriMachineInstanceId
            Log.d("recoverState", "loaderFragment.onCreate (${eitriMachineInstanceId})")
            // restore the machine state before using it
            runBlocking {
                // Blocks onCreate until recovery finishes, so the registration below reads a
                // restored machine context.
                EitriMachineContextManager.checkAndRecoverState(eitriMachineInstanceId, eitriAppLoaderInput)
            }
            // register this fragment on the machine context
            eitriMachineContext.currentFragment = this
            // A machine recovered after the process died gets the player Android recreated.
            if (eitriMachineContext.currentPlayerActivity == null) {
                eitriMachineContext.currentPlayerActivity = activity as? EitriAppLoaderActivity
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainView = inflater.inflate(R.layout.fragment_eitri_app_loader, container, false)
        viewContainer = container
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing false keeps the WebView that onCreateView just inflated instead of inflating a
        // second copy.
        loadEitriApp(eitriAppLoaderInput, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        eitriWebView?.destroy()
        eitriWebView = null
    }

    private var eitriWebView: WebView? = null
    private var viewContainer: ViewGroup? = null

    /**
     * Also the entry point for retries. With mustRecreateWebView it clears root_layout and
     * inflates a fresh copy of the layout into it, so the next lookup finds a new wv_eitri. If no
     * WebView is found, the method returns before theming or loading. A missing albCookie becomes
     * an empty string.
     */
    fun loadEitriApp(input: EitriAppLoaderInput, mustRecreateWebView: Boolean = true) {
        lastEitriAppLoaderInput = input
        val rootLayoutContainer = mainView.findViewById<RelativeLayout>(R.id.root_layout)
        val devModeRibbon = mainView.findViewById<AppCompatTextView>(R.id.dev_mode_ribbon)
        // The ribbon is shown only for workspace opens with the banner flag set; nothing here
        // hides it again.
        if (eitriAppLoaderInput.openType == EitriAppOpenType.WORKSPACE) {
            if (eitriAppLoaderInput.showWorkspaceBanner) {
                devModeRibbon.visibility = View.VISIBLE
            }
        }
        if (mustRecreateWebView) {
            rootLayoutContainer.removeAllViews()
            layoutInflater.inflate(R.layout.fragment_eitri_app_loader, rootLayoutContainer)
        }
        val wvCandidate = mainView.findViewById<WebView?>(R.id.wv_eitri) ?: return
        eitriWebView = wvCandidate
        fillLayoutTheme(wvCandidate, rootLayoutContainer, input)
        // The indicator goes up before the page starts, so onPageFinished or the error screen can
        // take it down.
        startLoading()
        configureWebView(
            input.bootstrapUrl,
            input.albCookie ?: ""
        )
    }

    fun reload() {
        retryFunction()
    }

    /**
     * Replaces everything in root_layout, the WebView included, with an error view. The super
     * app's generator is used when both it and a non-blank slug are present; otherwise the default
     * layout is used. Both paths wire retry and close to retryFunction and closeFunction. Any
     * exception is printed and leaves the screen in whatever state it reached.
     */
    private fun showErrorScreen() {
        try {
            // Runs before root_layout is cleared, while the spinner and WebView that stopLoading
            // looks up still exist.
            stopLoading("showErrorScreen")
            val rootLayoutContainer = mainView.findViewById<RelativeLayout>(R.id.root_layout)
            rootLayoutContainer.removeAllViews()
            rootLayoutContainer.background = null
            val superApp = eitriMachineContext.superApp
            val errorScreenGeneratorFunction = superApp?.errorScreenGeneratorFunction
            val currentSlug = superApp?.superAppContext?.currentEitriAppContext?.slug
            if (errorScreenGeneratorFunction != null && !currentSlug.isNullOrBlank()) {
                val context = EitriAppErrorContext(currentSlug, isRunningAsFrame())
                val loadingUI = errorScreenGeneratorFunction.invoke(
                    context,
                    rootLayoutContainer,
                    ::retryFunction,
                    ::closeFunction,
                ) as View
                rootLayoutContainer.addView(loadingUI)
            } else {
                layoutInflater.inflate(R.layout.activity_eitri_app_loader_error, rootLayoutContainer)
                val retryButton = mainView.findViewById<Button>(R.id.retry_button)
                val cancelButton = mainView.findViewById<Button>(R.id.cancel_button)
                // The cancel button is shown only when the fragment is not running inside the
                // bottom tab activity.
                if (!isRunningAsFrame()) {
                    cancelButton.visibility = View.VISIBLE
                }
                cancelButton.setOnClickListener { closeFunction() }
                retryButton.setOnClickListener { retryFunction() }
            }
        } catch (e: Exception) {
            println("EitriAppLoaderFragment.showErrorScreen.error = (${e.message})")
        }
    }

    /**
     * Posts the super app close on the main thread; nothing happens when the machine has no super
     * app or service.
     */
    internal fun closeFunction() {
        CoroutineScope(Dispatchers.Main).launch {
            eitriMachineContext.superApp?.superAppService?.close()
        }
    }

    internal fun retryFunction() {
        CoroutineScope(Dispatchers.Main).launch {
            // This does nothing if loadEitriApp has never run. After the error screen has replaced
            // the WebView, a new one is inflated.
            lastEitriAppLoaderInput?.let {
                loadEitriApp(it, mustRecreateWebView = mainView.findViewById<WebView?>(R.id.wv_eitri) == null)
            }
        }
    }

    /**
     * Publishes the status and navigation bar heights as safe-area insets, then sets up the
     * WebView. A missing message processor means the machine was never initialized, so the process
     * is restarted and nothing loads. Otherwise it enables JavaScript and DOM storage, attaches
     * the bridge, installs the client and cookies, and finally loads bootstrapUrl.
     */
    private fun configureWebView(bootstrapUrl: String, albCookie: String) {
        Log.d("recoverState", "creating webview(${EITRI_MACHINE_INSTANCE_ID})")
        val webView = eitriWebView
        // region fill safe area context
        println("EitriMachineContext.fillWebContext (${eitriMachineContext.instanceId})")
        context?.let { context ->
            context.resources?.let {
                eitriMachineContext.superApp?.superAppContext?.safeAreaInsets =
                    SafeAreaInsets(
                        ThemeUtils.getStatusBarHeight(it),
                        ThemeUtils.getNavBarHeight(context),
                    )
            }
        }
        // endregion
        val superApp = eitriMachineContext.superApp
        val eitriAppMessageProcessor = superApp?.eitriAppMessageProcessor
        val isDebugMode = superApp?.superAppContext?.debugMode
        // This only turns debugging on; a non-debug machine leaves the process-wide setting as it
        // was.
        if (isDebugMode == true) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        if (eitriAppMessageProcessor == null) {
            // the machine is not initialized, so the process is restarted
            Log.e("recoverState", "force restart by (${eitriMachineContext.instanceId})")
            ProcessPhoenix.triggerRebirth(context)
            return
        }
        webView?.let {
            val webSettings: WebSettings = it.settings
            webSettings.javaScriptEnabled = true
            webSettings.setSupportZoom(false)
            webSettings.domStorageEnabled = true
            webSettings.mediaPlaybackRequiresUserGesture = false
            // Page scripts reach the message processor through the object exposed under this name.
            it.addJavascriptInterface(
                JSBridge(it, eitriAppMessageProcessor),
                "EitriAndroidBridge"
            )
            it.webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    // Returning true tells WebView the loss is handled, so the app is not killed;
                    // the error screen then replaces the dead WebView.
                    showErrorScreen()
                    return true
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Only top-level navigations are checked; subframes and resources load from
                    // any host. Hosts are compared ignoring case, so a host differing only in
                    // letter case passes. Any other host, including a subdomain of the bootstrap
                    // host or a missing host, is cancelled by returning true.
                    if (request?.isForMainFrame == true) {
                        val originDomain = URL(bootstrapUrl).host
                        val targetDomain = request.url?.host
                        val mustCancelRequest = !originDomain.equals(targetDomain, true)
                        if (mustCancelRequest) {
                            Log.d("navigation", "blocked domain change from ($originDomain) to ($targetDomain)")
                        }
                        return mustCancelRequest
                    }
                    return false
                }

                private fun handleHttpErrors(request: WebResourceRequest?) {
                    // Failures of subresources are ignored; only a main-frame failure swaps in the
                    // error screen.
                    if (request != null && request.isForMainFrame) {
                        showErrorScreen()
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // This fires for every finished page, so stopLoading has to cope with the
                    // indicator already being gone.
                    stopLoading("onPageFinished")
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Each page start hands the processor a weak reference, so messages reach the
                    // current WebView without keeping a destroyed one alive.
                    view?.let { wv ->
                        eitriAppMessageProcessor.webViewInstance = WeakReference(wv)
                    }
                    super.onPageStarted(view, url, favicon)
                }
                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    handleHttpErrors(request)
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    handleHttpErrors(request)
                    super.onReceivedError(view, request, error)
                }
            }
            // Each cookie is stored under its own domain before loadUrl, so the first request to
            // the bootstrap URL already carries it.
            val cookies = WorkspaceUtils.generateAlbCookies(bootstrapUrl, albCookie)

            for (cookie in cookies) {
                val cookieManager = CookieManager.getInstance()
                val cookieStr = cookie.toCookieString()
                cookieManager.setCookie(cookie.domain, cookieStr)
            }

            Log.d("EitriAppLoaderFragment", ".bootstrapUrl = ($bootstrapUrl)")
            it.loadUrl(bootstrapUrl)
        }
    }

    private fun startLoading() {
        val progressBar = mainView.findViewById<ProgressBar>(R.id.loading_spinner)

        // Below API 25 the plain spinner is shown, and neither the generator nor the animated
        // drawable is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            progressBar.visibility = View.VISIBLE
            return
        }

        val superApp = eitriMachineContext.superApp
        val loadingAnimationGeneratorFunction = superApp?.loadingAnimationGeneratorFunction
        val currentSlug = superApp?.superAppContext?.currentEitriAppContext?.slug
        // The custom loading view is used only when the generator, the super app and a non-blank
        // slug are all present; otherwise the animated vector spinner is used.
        if (loadingAnimationGeneratorFunction != null && superApp != null && !currentSlug.isNullOrBlank()) {
            val loadingUI = loadingAnimationGeneratorFunction.invoke(
                currentSlug,
                mainView.findViewById(R.id.root_layout),
            ) as View
            customLoadingInUse = loadingUI
            mainView.findViewById<RelativeLayout>(R.id.root_layout).addView(loadingUI)
        } else {
            val avd: AnimatedVectorDrawableCompat? =
                AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.spinner)
            progressBar.setIndeterminateDrawable(avd)
            progressBar.visibility = View.VISIBLE
            // Restarting the drawable each time it ends keeps the spinner looping; stopLoading
            // clears this callback to end the loop.
            avd?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    avd.start()
                }
            })
        }
    }

    /**
     * Removes whichever indicator startLoading put up and reveals the WebView. It returns early
     * when the spinner is no longer in the layout, as after the error screen. Auto-focus starts
     * only on the call that turns the WebView from hidden to visible, so later page finishes do
     * not start it again.
     */
    fun stopLoading(origin: String) {
        Log.d("EitriAppLoader", "stopLoading ($origin)")
        customLoadingInUse?.let {
            mainView.findViewById<RelativeLayout>(R.id.root_layout).removeView(it)
        }
        val progress = mainView.findViewById<ProgressBar?>(R.id.loading_spinner) ?: return
        if (progress.indeterminateDrawable is AnimatedVectorDrawableCompat) {
            val avd = progress.indeterminateDrawable as AnimatedVectorDrawableCompat
            avd.clearAnimationCallbacks()
        }
        progress.setIndeterminateDrawable(null)
        progress.visibility = View.GONE
        val wv = mainView.findViewById<WebView>(R.id.wv_eitri)
        val previousVisibility = wv.visibility
        wv.visibility = View.VISIBLE

        if (previousVisibility != View.VISIBLE) {
            Log.d("LoaderFragment", "startAutoFocus")
            startAutoFocus(wv)
        }
    }

    /**
     * Paints the WebView and root container with the theme's background color, but only when the
     * input has a theme and the resolved config has a background color; otherwise both keep their
     * layout colors.
     */
    private fun fillLayoutTheme(
        webView: WebView,
        rootContainer: RelativeLayout,
        eitriAppPlayerInput: EitriAppLoaderInput
    ) {
        if (eitriAppPlayerInput.theme != null) {
            val themeConfig = ThemeUtils.getThemeConfig(requireContext(), eitriAppPlayerInput.theme)
            if (themeConfig != null && themeConfig.backgroundColor != null) {
                val color = ThemeUtils.parseHexColor(themeConfig.backgroundColor)
                webView.setBackgroundColor(color)
                rootContainer.setBackgroundColor(color)
            }
        }
    }

    /**
     * Looks the context up on each access rather than caching it. With no instance id it restarts
     * the process and throws, so any access before onCreate restored an input fails.
     */
    val eitriMachineContext: EitriMachineContext
        get() {
            EITRI_MACHINE_INSTANCE_ID?.let {
                return EitriMachineContextManager.getInstance(it)
            }
            Log.e("recoverState", "force restart by unknown EITRI_MACHINE_INSTANCE_ID on loader")
            // the machine ID is unknown, so the process is restarted
            ProcessPhoenix.triggerRebirth(context)
            throw Exception("EitriAppLoaderFragment.empty.bundle")
        }

    companion object {
        @JvmStatic
        fun newInstance(eitriAppLoaderInput: String?): EitriAppLoaderFragment {
            val fragment = EitriAppLoaderFragment()
            val args = Bundle()
            args.putString(PARAM_JSON_EITRI_APP_LOADER_INPUT, eitriAppLoaderInput)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * True when the current player is the bottom tab activity, which means this fragment is one
     * tab's frame.
     */
    private fun isRunningAsFrame(): Boolean {
        return (eitriMachineContext.currentPlayerActivity is EitriBottomTabViewActivity)
    }

    @SuppressLint("DiscouragedPrivateApi")
    private fun startAutoFocus(webView: WebView, attempt: Int = 0) {
        if (isRunningAsFrame()) return
        val logTag = "LoaderFragment"
        if (attempt > 3) {
            Log.d(logTag, "startAutoFocus: max attempts / stopping")
            return
        }
        val selector = """[data-startNativeFocus=true]"""
        // Reflection reads the keyboard's visible height, a method outside the public
        // InputMethodManager API.
        val method = InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight")
        try {
            if (webView.isShown) {
                webView.evaluateJavascript(
                    """document.querySelector("${selector}")?.getBoundingClientRect()?.top"""
                ) { res ->
                    try {
                        // evaluateJavascript hands back the result as JSON text, so a missing
                        // element arrives as the string null rather than as a null value.
                        if (res != null && res != "null") {
                            val inputMethodManager = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                            if (inputMethodManager !is InputMethodManager) return@evaluateJavascript
                            val height = method.invoke(inputMethodManager) as Int
                            if (inputMethodManager.isAcceptingText && height > 0) {
                                Log.d(logTag, "startAutoFocus: keyboard is open / stopping")
                                return@evaluateJavascript
                            }

                            focusWebElement(webView, selector)
                        }
                        Handler(Looper.getMainLooper()).postDelayed({
                            startAutoFocus(webView, attempt + 1)
                        }, 1000)
                    } catch (e: Exception) {
                        Log.i(logTag, "startAutoFocus.error ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.i(logTag, "startAutoFocus.error ${e.message}")
        }
    }

    /**
     * Focuses the element inside the page through a javascript: URL, then focuses the WebView
     * itself and asks for the keyboard; any error is only logged.
     */
    private fun focusWebElement(
        webView: WebView?,
        selector: String,
    ) {
        try {
            webView?.loadUrl("javascript:document.querySelector(\"${selector}\")?.focus();")
            webView?.focusAndShowKeyboard()
        } catch (e: Exception) {
            Log.i("LoaderFragment", "startNativeFocus.error", e)
        }
    }

    /**
     * An extension usable only inside this fragment. It requests focus and then asks for the
     * keyboard, either at once or after the window gains focus.
     */
    fun View.focusAndShowKeyboard() {
        /**
         * This is to be called when the window already has focus.
         */
        fun View.showTheKeyboardNow() {
            // If requestFocus did not leave the view focused, no keyboard is requested.
            if (isFocused) {
                post {
                    val imm = context.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }

        requestFocus()
        if (hasWindowFocus()) {
            // No need to wait for the window to get focus.
            showTheKeyboardNow()
        } else {
            // We need to wait until the window gets focus.
            viewTreeObserver.addOnWindowFocusChangeListener(
                object : ViewTreeObserver.OnWindowFocusChangeListener {
                    override fun onWindowFocusChanged(hasFocus: Boolean) {
                        if (hasFocus) {
                            this@focusAndShowKeyboard.showTheKeyboardNow()
                            // Remove this listener once we are done.
                            viewTreeObserver.removeOnWindowFocusChangeListener(this)
                        }
                    }
                }
            )
        }
    }
}
