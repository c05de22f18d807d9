package tech.pritafen.eitri.android.example

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.TestHost
import tech.pritafen.eitri.android.publicModels.ConfigureInput
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.views.EitriAppLoaderActivity
import tech.pritafen.eitri.eitri_android.R

/**
 * The host app's part: configure an EitriMachine against the API stand-in and run the "shop" app.
 * Robolectric stands in for Android: it starts the player activity the SDK asks for, and a page's
 * getConfigs call goes through the bridge. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun runShop() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val machine = EitriMachine()
        machine.configure(ConfigureInput(context = app, version = "1.0.0", environmentKey = "example-env"))
        machine.run(RunInput(app, slug = "shop", intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK))

        val player = Robolectric.buildActivity(EitriAppLoaderActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val webView = player.get().findViewById<android.webkit.WebView>(R.id.wv_eitri)
        println("The WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        TestHost.pageStarted(webView)
        println("The page's getConfigs call got: ${TestHost.callBridge(webView, "getConfigs").toString(2)}")
    }
}
