/*
 * Hosts a web flow described by a JSON extra: onCreate builds an edge-to-edge FrameLayout root
 * holding a vertical LinearLayout, parses the input, fixes the WebView data directory, creates and
 * configures the WebView, seeds cookies, adds either a styled header or a floating close button,
 * and then loads the start URL. Page scripts can post events through a named JavaScript interface
 * that forwards them to a cross-process Messenger. eventBridgeRegistry records which WebViews
 * carry that interface so onDestroy can remove it. persistentStorage decides the data directory
 * suffix, the cache mode and whether teardown wipes history, cache and cookies. A user abort ends
 * the activity with a JSON failure result.
 */
package tech.pritafen.eitri.android.views

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.TransactionTooLargeException
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tech.pritafen.eitri.android.internal.AnimationLoopCallback
import tech.pritafen.eitri.android.internal.ItemList
import tech.pritafen.eitri.android.internal.RippleCircleButton
import tech.pritafen.eitri.android.internal.WebFlowChromeClient
import tech.pritafen.eitri.android.internal.WebFlowHeaderView
import tech.pritafen.eitri.android.internal.WebFlowViewClient
import tech.pritafen.eitri.android.utils.ThemeUtils
import tech.pritafen.eitri.android.models.Cookie
import tech.pritafen.eitri.android.service.WebFlowJSBridge
import tech.pritafen.eitri.android.service.model.RecordedNavigation
import tech.pritafen.eitri.android.service.model.WebFlowActivityExtraModel
import tech.pritafen.eitri.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.eitri.android.service.model.WebFlowDataModel
import tech.pritafen.eitri.android.service.model.WebFlowHeaderStyle
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.eitri_android.R

class EitriWebFlowActivity : AppCompatActivity() {
    /**
     * Created once in onCreate. It stays null when onCreate exits early, either below API 28 or on
     * missing or unparsable input.
     */
    var webView: WebView? = null
    var rootLayout: FrameLayout? = null
    var contentLayout: LinearLayout? = null
    var flowData: WebFlowDataModel? = null

    /**
     * Seeded with the start URL in onCreate. maxNavigations keeps its default of 10 unless the
     * input supplies maxNavigationLimit.
     */
    val recordedNavigations = ArrayList<RecordedNavigation>()
    var maxNavigations = 10
    var navigationCount = 0
    /**
     * Defaults to true until the input overrides it. It selects the data directory suffix, the
     * cache mode and how much onDestroy wipes.
     */
    var persistentStorage = true

    // JS bridge state
    var bridgeReady = false
    /**
     * Assigned only on API 25 and above, where the spinner gets the animated drawable.
     */
    var loadingBar: ProgressBar? = null

    // Cross-process event channel (may be null if not provided)
    var eventMessenger: Messenger? = null

    // Name of the JavaScript interface, taken from the flow data
    var bridgeName: String? = null

    /**
     * Its items are cast back to WebView on removal, so only WebViews may be added.
     * installEventBridge adds each one at most once.
     */
    val eventBridgeRegistry = ItemList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so the insets listener and the manual status-bar
        // top padding below supply the spacing.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Create root FrameLayout and content LinearLayout
        val root = FrameLayout(this)
        rootLayout = root
        contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        // The root is shown before any early return, so the activity still has a content view
        // while it finishes.
        setContentView(root)

        installInsetsListener(root)

        // Not supported below Android 9: WebView.setDataDirectorySuffix() requires API 28
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        // Try to get input from intent first, then from savedInstanceState as fallback
        val jsonWebFlowInput =
            intent.getStringExtra("EXTRA_WEB_FLOW_INPUT") ?: savedInstanceState?.getString("EXTRA_WEB_FLOW_INPUT")
            ?: run {
                Log.e("EitriWebFlowActivity", "WebFlowInput.notInIntentOrSavedInstanceState")
                finish()
                return
            }
        
        // Gson may yield null, and the nested data model may be absent. Either case finishes the
        // activity.
        val webFlowInput = JsonUtils.baseGson.fromJson(jsonWebFlowInput, WebFlowActivityExtraModel::class.java)
        val webFlowDataModel = webFlowInput?.webFlowDataModel
        if (webFlowInput == null || webFlowDataModel == null) {
            Log.e("EitriWebFlowActivity", "WebFlowInput.fromJSON.isNull")
            finish()
            return
        }

        flowData = webFlowDataModel
        recordedNavigations.add(RecordedNavigation(webFlowDataModel.startUrl))
        bridgeName = webFlowDataModel.bridgeName

        // The typed getParcelableExtra overload exists from API 33. Older versions use the
        // deprecated untyped one. A missing extra leaves null, and installEventBridge then skips
        // the bridge.
        eventMessenger = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("EXTRA_WEB_FLOW_EVENT_MESSENGER", Messenger::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("EXTRA_WEB_FLOW_EVENT_MESSENGER")
        }

        webFlowDataModel.maxNavigationLimit?.let { maxNavigations = it.toInt() }
        persistentStorage = webFlowInput.persistentStorage

        // The data directory suffix must be set before the first WebView is created, and after
        // persistentStorage is read, since the suffix depends on it
        configureDataDirectory()

        // Must follow configureDataDirectory, because the suffix can no longer be set once a
        // WebView exists in the process.
        webView = WebView(this)

        showLoadingSpinner()

        // setupWebView installs the bridge, so eventMessenger and bridgeName must already be
        // assigned at this point.
        setupWebView()
        // Cookies go into the CookieManager before loadUrl, so the first request already carries
        // them.
        configureCookies()

        // Added before the close button, so the close button's bringToFront leaves it above this
        // layout.
        root.addView(contentLayout)

        val headerStyleData = webFlowDataModel.headerStyle
        // Without a header style, the root itself takes the status-bar top padding and the
        // status-bar text colour follows dark mode. With a header style, the header takes the
        // padding instead.
        if (headerStyleData == null) {
            if (webFlowDataModel.showCloseButton) {
                addCloseButton()
            }
            ThemeUtils.setStatusBarTextWhiteColor(this, ThemeUtils.isDarkMode(this))
            root.setPadding(0, ThemeUtils.getStatusBarHeight(resources), 0, 0)
        } else {
            applyHeaderStyle(headerStyleData, webFlowDataModel.showCloseButton)
        }

        Log.d("EitriWebFlowActivity", "loadURL.start()")

        // With no start URL nothing is loaded.
        flowData?.startUrl?.let {
            webView?.loadUrl(it)
        }
        activeInstance = WeakReference(this)
    }

    /**
     * Clearing eventMessenger first makes any late bridge event be discarded by
     * postEventToMessenger rather than sent.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("EitriWebFlowActivity", "onDestroy.start()")
        // Close the event channel and detach the JS bridge from every WebView it was installed on.
        eventMessenger = null

        // The local copy lets the nullable property be smart-cast.
        val bridgeName = bridgeName
        if (bridgeName != null) {
            eventBridgeRegistry.items.forEach { view ->
                val webView = view as WebView
                webView.removeJavascriptInterface(bridgeName)
            }
            eventBridgeRegistry.items.clear()
        }

        // In non-persistent mode, clearCache(true) also removes disk files, and removeAllCookies
        // clears the process-wide CookieManager, not just this WebView's cookies. flush then
        // writes that removal to storage. Persistent mode only destroys the WebView.
        if (!persistentStorage) {
            webView?.apply {
                clearHistory()
                clearCache(true)
                clearFormData()
                removeAllViews()
                destroy()
            }
            activeInstance = WeakReference(null)
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null) // wipes cookies
            cookieManager.flush() // make it effective
        } else {
            webView?.destroy()
        }
    }

    /**
     * Copies the raw input JSON so a recreated activity can fall back to it in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Also save to outState as fallback
        intent.getStringExtra("EXTRA_WEB_FLOW_INPUT")?.let { stringInput ->
            outState.putString("EXTRA_WEB_FLOW_INPUT", stringInput)
        }
    }

    /**
     * The try/catch keeps a throwing script from surfacing as an uncaught page error and logs it
     * to the console instead. The trailing true gives the evaluation a simple result, which is
     * ignored because the callback is null. Launching on Dispatchers.Main lets callers on any
     * thread reach the WebView on the UI thread.
     */
    fun injectJs(script: String) {
        // Wrap script with enhanced error detection
        val enhancedScript = """
            try {
               $script
            } catch(e) {
                console.debug("injectJS error: ", e);
            }
            true;
        """

        CoroutineScope(Dispatchers.Main).launch {
            webView?.evaluateJavascript(enhancedScript, null)
        }
    }

    /**
     * setDataDirectorySuffix succeeds only once per process and only before any WebView exists, so
     * later calls throw and are just logged. The first suffix set therefore stays for every later
     * activity in that process. A fixed suffix reuses data across launches, while a random UUID
     * gives a fresh directory each process.
     */
    fun configureDataDirectory() {
        try {
            if (persistentStorage) {
                WebView.setDataDirectorySuffix("eitri_webflow_0C2B4209-1953-4206-A8D2-7B182CD4890F")
            } else {
                WebView.setDataDirectorySuffix("disableDataPersistence_${UUID.randomUUID()}")
            }
        } catch (e: Exception) {
            Log.i("EitriWebFlowActivity", "suffix already defined for this process")
        }
    }

    /**
     * Sizes are converted from dp at the device density. At density 2.0 the box is 60x60 px, with
     * a top margin of 4 px plus the status-bar height, a right margin of 36 px and an elevation of
     * 12 px. A tap ends the flow as user-aborted.
     */
    fun addCloseButton() {
        val container = FrameLayout(this)
        val size = (30f * resources.displayMetrics.density).roundToInt()
        val params = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = (2f * resources.displayMetrics.density).roundToInt() + ThemeUtils.getStatusBarHeight(resources)
            rightMargin = (18f * resources.displayMetrics.density).roundToInt()
        }
        ViewCompat.setElevation(container, (6f * resources.displayMetrics.density).roundToInt().toFloat())
        container.addView(
            RippleCircleButton(this) {
                finishErrorFlow("WebFlowService.user.aborted")
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        rootLayout?.addView(container, params)
        container.bringToFront()
    }

    /**
     * On API 25 and above, the spinner uses the animated vector drawable. AnimationLoopCallback
     * receives that drawable, and the spinner is centred in the root.
     */
    fun showLoadingSpinner() {
        Log.d("EitriWebFlowActivity", "startLoadingUI.start()")
        val spinner = ProgressBar(this).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            visibility = android.view.View.GONE
            indeterminateTintList = ContextCompat.getColorStateList(context, R.color.eitri_app_progress)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val drawable = AnimatedVectorDrawableCompat
                .create(this, R.drawable.spinner)
            spinner.indeterminateDrawable = drawable
            spinner.visibility = android.view.View.VISIBLE
            // Keep the spinner animation looping
            drawable?.registerAnimationCallback(
                AnimationLoopCallback(drawable)
            )
        } else {
            spinner.visibility = android.view.View.VISIBLE
            return
        }

        loadingBar = spinner
        rootLayout?.addView(spinner)
    }

    /**
     * As an extension, this is the WebView, while bridgeName, eventMessenger and the registry
     * resolve to the activity. It does nothing unless both a bridge name and a messenger exist.
     * The interface takes effect from the next page load.
     */
    fun WebView.installEventBridge() {
        val bridgeName = bridgeName ?: return

        if (eventMessenger == null) {
            Log.w("EitriWebFlowActivity", "installEventBridge($bridgeName).skipped: no event channel available")
            return
        }

        addJavascriptInterface(
            WebFlowJSBridge { payload -> postEventToMessenger(payload) },
            bridgeName
        )

        // Track each WebView once so onDestroy can remove the interface from it.
        val alreadyTracked = eventBridgeRegistry.items.any { it as WebView == this@installEventBridge }
        if (!alreadyTracked) eventBridgeRegistry.items.add(this@installEventBridge)

        Log.d("EitriWebFlowActivity", "installEventBridge($bridgeName) on ${hashCode()}")
    }

    /**
     * Sends what=1 with the payload under "payload". TransactionTooLargeException is a subclass of
     * RemoteException, so its catch must come first. Otherwise an oversized message would close
     * the channel. Any other exception is logged, and the messenger is kept.
     */
    fun postEventToMessenger(payload: String) {
        val messenger = eventMessenger
        if (messenger == null) {
            Log.w(
                "EitriWebFlowActivity",
                "bridge.event.discarded.noMessenger: the event channel is no longer " +
                    "available, so this message and every later one are lost"
            )
            return
        }
        try {
            // There is no target handler, so the message only carries what and data to the
            // receiving side.
            val msg = Message.obtain(null, 1).apply {
                data = Bundle().apply { putString("payload", payload) }
            }
            messenger.send(msg)
        } catch (e: TransactionTooLargeException) {
            // Only this message is dropped; the messenger is kept for later messages.
            Log.w(
                "EitriWebFlowActivity",
                "bridge.event.discarded.tooLargeForBinder: ${payload.length} chars " +
                    "(~${payload.length * 2} bytes on the wire, UTF-16) exceeded the Binder " +
                    "transaction limit. Only this message was dropped: the transaction is " +
                    "rejected whole, the channel stays open and later messages still work.",
                e
            )
        } catch (e: RemoteException) {
            // The remote side is gone: drop the messenger so later messages are discarded.
            Log.w(
                "EitriWebFlowActivity",
                "bridge.event.discarded.remoteProcessGone: the eitri-app process died, " +
                    "so the channel is closed and every later message is lost",
                e
            )
            eventMessenger = null
        } catch (e: Exception) {
            Log.e("EitriWebFlowActivity", "bridge.event.send.error", e)
        }
    }

    fun setupWebView() {
        Log.d("EitriWebFlowActivity", "setupWebView.start()")
        val webView = webView ?: return

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Together these let window.open and target=_blank requests reach the chrome client's
            // window-creation callback instead of loading in place.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false

            // A fixed desktop-browser user agent is used when the flow data provides none.
            val userAgent = flowData?.userAgent
                ?: "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Safari/537.36"

            Log.d("EitriWebFlowActivity", "userAgent: $userAgent")

            this.userAgentString = userAgent

            // LOAD_NO_CACHE makes every load go to the network and ignore cached copies.
            cacheMode = if (persistentStorage) {
                WebSettings.LOAD_DEFAULT
            } else {
                WebSettings.LOAD_NO_CACHE
            }
        }

        // Installed before the clients are attached and before loadUrl, so the interface is
        // present on the first page.
        webView.installEventBridge()

        webView.webViewClient = WebFlowViewClient(this)
        webView.webChromeClient = WebFlowChromeClient(this, webView)
    }

    /**
     * Returns early when there is no data, a null or empty cookie list, no start URL, or a
     * malformed start URL. Per-cookie errors are logged and that cookie is skipped. flush runs
     * once after all cookies are set.
     */
    fun configureCookies() {
        val data = flowData ?: return
        val cookies = data.cookies ?: return
        if (cookies.isEmpty()) return
        val startUrl = data.startUrl ?: return

        val defaultDomain = try { URL(startUrl).host }
                           catch (e: MalformedURLException) {
                               Log.w("EitriWebFlowActivity", "configureCookies: invalid startUrl: $startUrl"); return
                           }

        val cookieManager = CookieManager.getInstance()

        cookies.forEach { cookie ->
            try {
                // A cookie without a domain uses the start URL's host.
                val domain = cookie.domain ?: defaultDomain ?: return@forEach
                val path = cookie.path ?: "/"

                val url = "https://${domain.removePrefix(".")}"

                val cookieString = Cookie(
                    cookie.name,
                    cookie.value,
                    domain,
                    path,
                    172800
                ).toCookieString().let { base ->
                    buildString {
                        append(base)
                        // HttpOnly and Secure are appended only when explicitly true. SameSite is
                        // appended only when it is non-null.
                        if (cookie.httpOnly == true) append("; HttpOnly")
                        if (cookie.secure == true) append("; Secure")
                        cookie.sameSite?.let { append("; SameSite=$it") }
                    }
                }

                cookieManager.setCookie(url, cookieString)
            } catch (e: Exception) {
                Log.w("EitriWebFlowActivity", "Error setting cookie '${cookie.name}': ${e.message}")
            }
        }

        cookieManager.flush()
    }

    /**
     * The result code is RESULT_OK even for failures, so callers must read the success flag inside
     * the EXTRA_WEB_FLOW_OUTPUT JSON.
     */
    fun finishErrorFlow(reason: String) {
        val result = WebFlowActivityResultExtraModel(
            success = false,
            errorMessage = reason
        )
        val resultIntent = Intent().apply {
            putExtra("EXTRA_WEB_FLOW_OUTPUT", JsonUtils.baseGson.toJson(result))
        }

        Log.i("EitriWebFlowActivity", "finishErrorFlow")
        setResult(RESULT_OK, resultIntent)

        finish()
    }

    fun applyHeaderStyle(headerStyle: WebFlowHeaderStyle, showCloseButton: Boolean) {
        val header = WebFlowHeaderView(this, headerStyle, showCloseButton) {
            finishErrorFlow("WebFlowService.user.aborted")
        }
        // Brightness is the weighted root of the squared RGB channels, and alpha is ignored. Pure
        // blue (0,0,255) gives about 66, which counts as dark and yields white status text. Pure
        // green gives about 212, which counts as light.
        val bg = headerStyle.backgroundColor
        val r = Color.red(bg).toDouble()
        val g = Color.green(bg).toDouble()
        val b = Color.blue(bg).toDouble()
        val isDarkBackground = Math.sqrt(0.241 * r * r + 0.691 * g * g + 0.068 * b * b).toInt() < 127
        ThemeUtils.setStatusBarTextWhiteColor(this, isDarkBackground)
        header.setPadding(0, ThemeUtils.getStatusBarHeight(resources), 0, 0)
        contentLayout?.addView(header)
    }

    companion object {
        // Last created instance; cleared on destroy when storage isn't persistent
        @JvmField
        var activeInstance: WeakReference<EitriWebFlowActivity> = WeakReference(null)

        /**
         * Bottom padding takes the larger of the navigation bar and the keyboard. For example,
         * with a 48 px bar and an 800 px keyboard the padding is 800, and with the keyboard closed
         * it is 48. Other paddings are kept, and the insets are returned unconsumed so children
         * still receive them.
         */
        fun installInsetsListener(rootLayout: FrameLayout) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

                val bottom = maxOf(systemBars.bottom, ime.bottom)

                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)

                insets
            })
        }
    }
}
