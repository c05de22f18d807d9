package tech.pritafen.eitri.android

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import androidx.core.content.FileProvider
import tech.pritafen.eitri.android.publicModels.ConfigureInput
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.service.JSBridge
import tech.pritafen.eitri.android.views.EitriAppLoaderActivity
import tech.pritafen.eitri.eitri_android.R

/** The host app's part, as the tests play it: configure against the stand-in, run, show the player. */
object TestHost {
    const val ENVIRONMENT_KEY = "example-env"

    val application: Application get() = RuntimeEnvironment.getApplication()

    fun configuredMachine(): EitriMachine = runBlocking {
        EitriMachine().also {
            it.configure(ConfigureInput(context = application, version = "3.2.1", environmentKey = ENVIRONMENT_KEY))
        }
    }

    /** Runs the app and lets Android start the loader activity the SDK asked for. */
    fun runFullScreen(
        machine: EitriMachine,
        slug: String? = null,
        workspaceId: String? = null,
        initParams: JSONObject? = null,
    ): ActivityController<EitriAppLoaderActivity> {
        // Each test is a new install with its own folders, while FileProvider keeps the roots it
        // read first for the whole process.
        (ReflectionHelpers.getStaticField<Any>(FileProvider::class.java, "sCache") as HashMap<*, *>).clear()
        runBlocking {
            machine.run(RunInput(application, workspaceId, slug, initParams, intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        val intent = shadowOf(application).nextStartedActivity
        shadowOf(application).nextStartedActivityForResult
        return Robolectric.buildActivity(EitriAppLoaderActivity::class.java, intent).setup().also { player = it.get(); lastPlayerController = it }
    }

    lateinit var lastPlayerController: ActivityController<EitriAppLoaderActivity>

    /** The player activity that the last full screen run started. */
    lateinit var player: EitriAppLoaderActivity

    fun webViewOf(controller: ActivityController<out android.app.Activity>): WebView =
        controller.get().findViewById(R.id.wv_eitri)

    private var promiseCounter = 0

    /**
     * A page's bridge call: the message goes to the bridge object the page sees as
     * EitriAndroidBridge, and the reply is the message that the evaluated script hands to the
     * page's connector (resolvePromise or rejectPromise).
     */
    fun callBridge(webView: WebView, methodName: String, args: String = "{}"): JSONObject {
        postBridge(webView, methodName, args)
        return awaitReply(webView)
    }

    /** Posts a page's bridge call without waiting; awaitReply waits for its reply. */
    fun postBridge(webView: WebView, methodName: String, args: String = "{}"): String {
        val promiseId = "promise-${++promiseCounter}"
        val bridge = shadowOf(webView).getJavascriptInterface("EitriAndroidBridge") as JSBridge
        bridge.postMessage("""{"methodName":"$methodName","promiseId":"$promiseId","args":$args}""")
        return promiseId
    }

    /** The reply to a posted call, by default the last one. */
    fun awaitReply(webView: WebView, promiseId: String = "promise-$promiseCounter"): JSONObject {
        val promise = Regex("\"promiseId\":\\s*\"$promiseId\"")
        val script = awaitAnyScript(webView) { promise.containsMatchIn(it) }
        return JSONObject(Regex("connector\\.\\w+\\(\\s*(\\{.*\\})\\s*\\);", RegexOption.DOT_MATCHES_ALL).find(script)!!.groupValues[1])
    }

    /** Runs the main thread until [found] gives a value, for [seconds] at most. */
    fun <T> within(what: String, seconds: Int = 20, found: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("no $what")
            Thread.sleep(5)
        }
    }

    /** Runs the main thread until the activity starts another one, for 20 s at most. */
    fun awaitStarted(activity: android.app.Activity): Intent =
        within("activity was started") { shadowOf(activity).nextStartedActivityForResult?.intent }

    /** A configured machine running the app full screen, with its page started. */
    fun runningPage(machine: EitriMachine = configuredMachine(), slug: String = "shop", initParams: JSONObject? = null): WebView =
        webViewOf(runFullScreen(machine, slug = slug, initParams = initParams)).also { pageStarted(it) }

    /** Every script the page was handed, in order. */
    fun scriptsOf(webView: WebView): List<String> = (Shadow.extract(webView) as PageWebViewShadow).evaluatedScripts

    /** Runs the main thread until the page has been handed a script that matches, for 20 s at most. */
    fun awaitAnyScript(webView: WebView, matches: (String) -> Boolean): String =
        within("matching script on the page") { scriptsOf(webView).lastOrNull(matches) }

    /** The data of the last event that the page's listener pool got on a channel. */
    fun eventData(script: String): String =
        Regex("notify\\(\"[^\"]*\", (.*?)\\);\\s*\\} catch", RegexOption.DOT_MATCHES_ALL).find(script)!!.groupValues[1]

    /** The WebView engine starting the page, which hands the page's WebView to the bridge. */
    fun pageStarted(webView: WebView) {
        shadowOf(webView).webViewClient.onPageStarted(webView, webView.url, null)
    }
}
