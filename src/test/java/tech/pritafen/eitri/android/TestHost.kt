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
    fun runFullScreen(machine: EitriMachine, slug: String? = null, workspaceId: String? = null): ActivityController<EitriAppLoaderActivity> {
        runBlocking {
            machine.run(RunInput(application, workspaceId, slug, intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        val intent = shadowOf(application).nextStartedActivity
        return Robolectric.buildActivity(EitriAppLoaderActivity::class.java, intent).setup()
    }

    fun webViewOf(controller: ActivityController<out android.app.Activity>): WebView =
        controller.get().findViewById(R.id.wv_eitri)

    private var promiseCounter = 0

    /**
     * A page's bridge call: the message goes to the bridge object the page sees as
     * EitriAndroidBridge, and the reply is the message that the evaluated script hands to the
     * page's connector (resolvePromise or rejectPromise).
     */
    fun callBridge(webView: WebView, methodName: String, args: String = "{}"): JSONObject {
        val promiseId = "promise-${++promiseCounter}"
        val bridge = shadowOf(webView).getJavascriptInterface("EitriAndroidBridge") as JSBridge
        bridge.postMessage("""{"methodName":"$methodName","promiseId":"$promiseId","args":$args}""")
        val script = awaitScript(webView) { it.contains("\"promiseId\":\"$promiseId\"") }
        return JSONObject(Regex("connector\\.\\w+\\((\\{.*\\})\\);", RegexOption.DOT_MATCHES_ALL).find(script)!!.groupValues[1])
    }

    /** Runs the main thread until the page is handed a script that matches, for 20 s at most. */
    fun awaitScript(webView: WebView, matches: (String) -> Boolean): String {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && matches(script)) return script
            if (System.currentTimeMillis() > deadline) throw AssertionError("the page got no matching script; last: $script")
            Thread.sleep(5)
        }
    }

    /** The WebView engine starting the page, which hands the page's WebView to the bridge. */
    fun pageStarted(webView: WebView) {
        shadowOf(webView).webViewClient.onPageStarted(webView, webView.url, null)
    }
}
