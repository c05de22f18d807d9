/*
 * Robolectric tests of the hooks a host uses to extend the machine, with their effects checked
 * from a running page or the player activity. Each test configures a machine, through the test
 * host or directly, and changes one host-side setting. It then checks the effect through bridge
 * replies, scripts the page ran, views in the player or shadowed system services. Network tests
 * run local HTTP or HTTPS servers. The custom CA test builds a self-signed server with the JDK's
 * keytool and hands its certificate to the machine through a wrapped Resources.
 */
package tech.pritafen.eitri.android

import android.Manifest
import android.content.ContextWrapper
import android.content.res.Resources
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.InputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import android.hardware.Sensor
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import tech.eitri.android.contracts.EitriContextProvider
import tech.eitri.android.contracts.EitriModule
import tech.eitri.android.contracts.ModuleVersion
import tech.pritafen.eitri.android.LocalHttpServer.Companion.reply
import tech.pritafen.eitri.android.TestHost.application
import tech.pritafen.eitri.android.TestHost.awaitAnyScript
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.configuredMachine
import tech.pritafen.eitri.android.TestHost.eventData
import tech.pritafen.eitri.android.TestHost.player
import tech.pritafen.eitri.android.TestHost.runningPage
import tech.pritafen.eitri.android.TestHost.within
import tech.pritafen.eitri.android.publicModels.AlternativeInfrastructure
import tech.pritafen.eitri.android.publicModels.CertificatePinningConfig
import tech.pritafen.eitri.android.publicModels.CertificatePinningDomain
import tech.pritafen.eitri.android.publicModels.ConfigureInput
import tech.pritafen.eitri.android.publicModels.CustomCaTrustConfig
import tech.pritafen.eitri.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.eitri.eitri_android.R

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private fun JSONObject.resolved(): Any = get("res").also { assertEquals(toString(), "resolvePromise", getString("methodName")) }
    private fun JSONObject.rejection(): Any = get("res").also { assertEquals(toString(), "rejectPromise", getString("methodName")) }

    @Test
    fun rawBridgeAndEventBusReachThePage() {
        val machine = configuredMachine()
        // The raw listener gets the page's message untouched and answers later through
        // resolveMethodExecution, passing the promise id and a JSON string.
        machine.rawBridge.exposeMethodsWithListener(listOf(ExposedMethodDescriptor("raw", "quote"))) { message ->
            assertTrue(message.rawMessageFromOrigin.contains("\"quote\""))
            machine.rawBridge.resolveMethodExecution(message.promiseId, """{"price":10}""")
        }
        val page = runningPage(machine)
        // The host's raw answer goes to the page as it is.
        val raw = callBridge(page, "dynamicMethod", """{"namespace":"raw","methodName":"quote"}""")
        // The last script the page ran is the resolvePromise call for this request.
        assertTrue(TestHost.scriptsOf(page).last().contains("window.EITRI.connector.resolvePromise("))
        assertEquals(10, (raw.resolved() as JSONObject).getInt("price"))
        // Publishing on topic cart reaches the page as a notify call on channel user-cart that
        // carries the published map.
        machine.currentEitriApp.eventBus.publish("cart", mapOf("items" to 2))
        val event = awaitAnyScript(page) { it.contains("notify(\"user-cart\"") }
        assertEquals(2, JSONObject(eventData(event)).getInt("items"))
    }

    @Test
    fun modulesExposeVersionedMethods() {
        val machine = configuredMachine()
        machine.modules.register(object : EitriModule {
            override fun namespace() = "wallet"
            override fun version() = ModuleVersion("1.2.0")
            override fun start(provider: EitriContextProvider) {
                // The context term is multiplied by 0, so the result is always 42, yet the call
                // still needs the provider's context to be reachable.
                provider.exposeMethod("balance") { 42 + provider.context().androidContext().packageName.length * 0 }
            }
        }, null)
        val page = runningPage(machine)
        assertEquals(42, callBridge(page, "dynamicMethod", """{"namespace":"wallet","methodName":"balance"}""").resolved())
        // The module's version appears in the descriptors as a value field.
        assertTrue(callBridge(page, "dynamicMethodGetDescriptors").resolved().toString().contains("\"value\":\"1.2.0\""))
        // An empty namespace is refused when the module is registered, by an exception that
        // carries the message below.
        val refused = runCatching {
            machine.modules.register(object : EitriModule {
                override fun namespace() = ""
                override fun version() = ModuleVersion("1.0.0")
                override fun start(provider: EitriContextProvider) {}
            }, null)
        }.exceptionOrNull()
        assertEquals("registerModule.invalid.namespace", refused?.message)
    }

    @Test
    fun geolocationPermissionsThroughTheBridge() {
        val page = runningPage()
        val locations = shadowOf(application.getSystemService(LocationManager::class.java))
        // With location services off, the status is UNAVAILABLE and getting a position rejects,
        // whatever the permissions are.
        locations.setLocationEnabled(false)
        val check = """{"precision":"approximate"}"""
        assertEquals("UNAVAILABLE", (callBridge(page, "geolocationCheckPermission", check).resolved() as JSONObject).getString("status"))
        assertEquals("Eitri.PermissionError.locationNotEnable", callBridge(page, "geolocationGetCurrentLocation").rejection())
        locations.setLocationEnabled(true)
        // With services on but no permission granted, the status reads BLOCKED.
        assertEquals("BLOCKED", (callBridge(page, "geolocationCheckPermission", check).resolved() as JSONObject).getString("status"))
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("GRANTED", (callBridge(page, "geolocationCheckPermission", check).resolved() as JSONObject).getString("status"))
        // Coarse permission alone gives GRANTED for approximate precision but only LIMITED for
        // precise.
        assertEquals("LIMITED", (callBridge(page, "geolocationCheckPermission", """{"precision":"precise"}""").resolved() as JSONObject).getString("status"))
    }

    @Test
    fun shakeAndCriticalUpdateListeners() = runBlocking {
        val machine = EitriMachine()
        machine.configure(ConfigureInput(context = application, version = "1.0.0", environmentKey = "update-env"))
        val shaken = mutableListOf<String>()
        var updateRequired = 0
        // The shake listener receives the current activity, and its class name is recorded.
        machine.addOnDeviceShakeListener { shaken.add(it.javaClass.simpleName) }
        machine.setOnCriticalUpdateRequiredListener { updateRequired++ }
        TestHost.runFullScreen(machine, slug = "shop")
        // An accelerometer reading of 40 on one axis counts as a shake, so the listener is called
        // once with the loader activity.
        player.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), floatArrayOf(40f, 0f, 0f)).build())
        assertEquals(listOf("EitriAppLoaderActivity"), shaken)
        // A refreshed configuration that requires a newer host than the held one.
        machine.superApp.getEnvironmentConfig(forceRefresh = true)
        // One refresh that demands a newer host calls the listener exactly once.
        assertEquals(1, updateRequired)
    }

    @Test
    fun hostLoadingAndErrorScreens() {
        val machine = configuredMachine()
        // The loading generator receives the slug. Id 42 lets the test find the generated view in
        // the player.
        machine.setLoadingAnimationGeneratorFunction { slug, _ -> TextView(application).apply { text = "Loading $slug"; id = 42 } }
        machine.setCustomErrorScreenGeneratorFunction { context, _, retry, close ->
            TextView(application).apply { text = "Failed ${context.slug}"; id = 43; tag = listOf(retry, close) }
        }
        val page = TestHost.webViewOf(TestHost.runFullScreen(machine, slug = "shop"))
        assertEquals("Loading shop", player.findViewById<TextView>(42).text)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(page).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame load error reported to the page's WebViewClient swaps in the custom error
        // screen.
        shadowOf(page).webViewClient.onReceivedError(page, request, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        val errorView = player.findViewById<TextView>(43)
        assertEquals("Failed shop", errorView.text)
        @Suppress("UNCHECKED_CAST") val actions = errorView.tag as List<() -> Unit>
        actions[0]()
        // Retry reloads the app in a fresh web view. The view is polled for up to 10 seconds
        // because it appears asynchronously.
        assertTrue(shadowOf(within("retried page", seconds = 10) { player.findViewById<WebView?>(R.id.wv_eitri) }).lastLoadedUrl!!.startsWith("https://cdn.eitri.tech/apps/shop/"))
        actions[1]()
        // Close finishes the player activity, which is polled for the same way.
        assertTrue(within("finishing player", seconds = 10) { player.isFinishing.takeIf { it } })
    }

    @Test
    fun prefetchWarmsTheDoctorAppOncePerProcess() = runBlocking {
        // The once-per-process flag and the recorded urls are reset, so that earlier tests cannot
        // hide or add a prefetch.
        SuperApp.prefetcherInitialized = false
        PageWebViewShadow.loadedUrls.clear()
        // Two configures with prefetch on must still load the doctor app only once.
        repeat(2) {
            EitriMachine().configure(ConfigureInput(context = application, version = "1.0.0", environmentKey = "example-env", prefetchResources = true))
        }
        // Idling the main looper runs the queued prefetch load before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("https://cdn.eitri.tech/apps/eitri-doctor/1.0.0/index.html"), PageWebViewShadow.loadedUrls)
    }

    @Test
    fun certificatePinningGuardsTheBridgesHttpClient() {
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(File("target/stub-api/cert.pem").inputStream())
        // The pin is the base64 SHA-256 of the served certificate's public key, with the sha256/
        // prefix.
        val pin = "sha256/" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded))
        val machine = configuredMachine()
        val page = runningPage(machine)
        val url = """{"url":"https://api.eitri.tech/share-api/share/ws-shop-42"}"""
        runBlocking { machine.enableCertificatePinning(CertificatePinningConfig(arrayOf(CertificatePinningDomain("api.eitri.tech", arrayOf(pin))))) }
        // With the matching pin, the bridge's request resolves.
        assertEquals(200, (callBridge(page, "httpGet", url).resolved() as JSONObject).getInt("status"))
        // Enabling pinning again with another pin replaces the earlier set, and the next call
        // rejects with a pinning failure.
        runBlocking { machine.enableCertificatePinning(CertificatePinningConfig(arrayOf(CertificatePinningDomain("api.eitri.tech", arrayOf("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))))) }
        assertTrue(callBridge(page, "httpGet", url).rejection().toString().contains("Certificate pinning failure"))
    }

    @Test
    fun customCaTrustLetsTheBridgeReachAServerSignedByTheHostsCa() {
        // The server's own certificate, which the JVM's trust store lacks; the host ships it as a raw resource.
        val folder = File("target/custom-ca").apply { deleteRecursively(); mkdirs() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-keystore", "$folder/server.p12", "-storetype", "PKCS12", "-storepass", "secret",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor()
        // The exported PEM certificate is the file that the wrapped resources serve as the CA.
        ProcessBuilder(keytool, "-exportcert", "-rfc", "-keystore", "$folder/server.p12", "-storepass", "secret", "-alias", "server",
            "-file", "$folder/ca.pem").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { File("$folder/server.p12").inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers, null, null)
        }
        // Port 0 lets the system pick a free port, which is read later from server.address.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { it.reply(200, "{}") } }
            start()
        }
        val caResource = 0x7f0f0001
        val host = object : ContextWrapper(application) {
            override fun getResources(): Resources = object : Resources(application.assets, application.resources.displayMetrics, application.resources.configuration) {
                // Only this resource id is redirected to the generated PEM; every other id falls
                // through to the real resources.
                override fun openRawResource(id: Int): InputStream = if (id == caResource) File("$folder/ca.pem").inputStream() else super.openRawResource(id)
            }
        }
        try {
            val machine = EitriMachine()
            runBlocking { machine.configure(ConfigureInput(context = host, version = "3.2.1", environmentKey = TestHost.ENVIRONMENT_KEY)) }
            val page = runningPage(machine)
            val url = """{"url":"https://127.0.0.1:${server.address.port}/"}"""
            // Before custom trust is enabled, the call rejects because no trust anchor covers the
            // self-signed certificate.
            val refused = callBridge(page, "httpGet", url).rejection().toString()
            assertTrue(refused, refused.contains("Trust anchor for certification path not found"))
            // Enabling custom CA trust with the resource id loads the PEM through openRawResource,
            // and the same call then succeeds.
            runBlocking { machine.enableCustomCaTrust(CustomCaTrustConfig(intArrayOf(caResource))) }
            assertEquals(200, (callBridge(page, "httpGet", url).resolved() as JSONObject).getInt("status"))
            // The same CA given at configure.
            runBlocking { machine.stop() }
            // The first machine is stopped before a second one gets the CA in its ConfigureInput.
            // That machine trusts the server without calling enableCustomCaTrust.
            val configured = EitriMachine()
            runBlocking { configured.configure(ConfigureInput(context = host, version = "3.2.1", environmentKey = TestHost.ENVIRONMENT_KEY,
                customCaTrustConfig = CustomCaTrustConfig(intArrayOf(caResource)))) }
            assertEquals(200, (callBridge(runningPage(configured), "httpGet", url).resolved() as JSONObject).getInt("status"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anAlternativeConfigEndpointWithoutAValidSignatureIsRefused() = runBlocking {
        // The hash route answers with text the machine does not accept as a signature. The
        // configure route serves a real environment taken from the stub data.
        LocalHttpServer(
            mapOf(
                "/alt/configure.hash" to { exchange -> exchange.reply(200, "bm90LWEtc2lnbmF0dXJl", "text/plain") },
                "/alt/configure" to { exchange -> exchange.reply(200, File("stubs/api-server/data.json").readText().let { JSONObject(it).getJSONObject("environments").getJSONObject("example-env").toString() }) },
            )
        ).use { server ->
            val machine = EitriMachine()
            machine.configure(ConfigureInput(context = application, version = "1.0.0", environmentKey = "alt-env",
                alternativeInfrastructure = AlternativeInfrastructure(server.url("/alt/configure"))))
            // The unverified configuration is not applied, so no remote configs are present.
            assertEquals(0, machine.getRemoteConfigs().length())
            // Without an accepted configuration, run throws instead of starting the app.
            val error = runCatching { machine.run(tech.pritafen.eitri.android.publicModels.RunInput(application, slug = "shop")) }.exceptionOrNull()
            assertEquals("invalid.mini-app.url", error?.message)
        }
    }
}
