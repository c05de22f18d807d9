/*
 * Robolectric tests that drive the bridge from a running page and check the reply each call
 * produces. Each test builds a page through the shared test host and sends a named bridge method
 * with a JSON argument through callBridge. It then checks the reply's methodName, resolvePromise
 * or rejectPromise, and its res payload. HTTP tests start a LocalHttpServer whose route handlers
 * echo or shape responses. Stream tests also scan every script the page received, to follow the
 * events on one data channel. Storage and dynamic-method tests check state that the machine keeps
 * across several calls on one page.
 */
package tech.pritafen.eitri.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.eitri.android.LocalHttpServer.Companion.echo
import tech.pritafen.eitri.android.LocalHttpServer.Companion.reply
import tech.pritafen.eitri.android.TestHost.awaitAnyScript
import tech.pritafen.eitri.android.TestHost.callBridge
import tech.pritafen.eitri.android.TestHost.configuredMachine
import tech.pritafen.eitri.android.TestHost.eventData
import tech.pritafen.eitri.android.TestHost.runningPage

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Unwraps a successful reply. It fails with the whole reply as the message unless the reply
     * names resolvePromise, then returns res as it is: a JSONObject, a JSONArray, a primitive or
     * JSONObject.NULL.
     */
    private fun JSONObject.resolved(): Any {
        assertEquals(toString(), "resolvePromise", getString("methodName"))
        return get("res")
    }

    /**
     * Counterpart of resolved for failed calls. The res of a rejection is either an error code
     * string or, for HTTP status errors, an object that carries the response.
     */
    private fun JSONObject.rejection(): Any {
        assertEquals(toString(), "rejectPromise", getString("methodName"))
        return get("res")
    }

    @Test
    fun environmentAndDeviceInfos() {
        val page = runningPage(initParams = JSONObject("""{"campaign":"summer"}"""))
        // The initialization params given to runningPage come back unchanged from
        // getInitializationInfos, so campaign is read straight from them.
        assertEquals("summer", (callBridge(page, "getInitializationInfos").resolved() as JSONObject).getString("campaign"))
        val configs = callBridge(page, "getConfigs").resolved() as JSONObject
        // These values come from the configuration and app that the test host sets up, not from
        // anything passed in this call.
        assertEquals("shop", configs.getJSONObject("miniAppData").getString("slug"))
        assertEquals("production", configs.getJSONObject("superAppData").getString("env"))
        assertEquals("3.2.1", configs.getJSONObject("superAppData").getString("version"))
        val remote = callBridge(page, "environmentGetRemoteConfigs").resolved() as JSONObject
        assertEquals("+55 11 4000-0000", remote.getString("supportPhone"))
        val device = callBridge(page, "getDeviceInfos").resolved() as JSONObject
        assertEquals("android", device.getString("platform"))
        assertEquals(35, device.getJSONObject("android").getInt("apiLevel"))
        assertEquals(true, callBridge(page, "isOnline").resolved())
        // Only the type is checked, so the test holds whether or not the emulated device reports
        // payment support.
        assertTrue(callBridge(page, "googlePayIsAvailable").resolved() is Boolean)
    }

    @Test
    fun unknownMethodIsRejected() {
        // A method name the bridge does not know rejects with a fixed code, so the test sees a
        // rejection rather than an exception.
        assertEquals("method.not.found", callBridge(runningPage(), "teleport").rejection())
    }

    @Test
    fun httpCallsReplyWithDataStatusAndHeaders() {
        // The echo route answers with a JSON description of the request it received: method, token
        // header, body and content type. The bridge hands that description back under data.
        LocalHttpServer(mapOf("/echo" to echo)).use { server ->
            val page = runningPage()
            // The X-Token request header goes through config.headers and the echo returns it as
            // data.token. The response headers are read back under the lower-case name
            // content-type.
            val get = callBridge(page, "httpGet", """{"url":"${server.url("/echo")}","config":{"headers":{"X-Token":"t1"}}}""").resolved() as JSONObject
            assertEquals(200, get.getInt("status"))
            assertEquals("OK", get.getString("statusText"))
            assertEquals("application/json", get.getJSONObject("headers").getString("content-type"))
            assertEquals("GET", get.getJSONObject("data").getString("method"))
            assertEquals("t1", get.getJSONObject("data").getString("token"))

            // With no Content-Type given, an object in data is sent as JSON text, so the echoed
            // body is its compact serialisation.
            val json = callBridge(page, "httpPost", """{"url":"${server.url("/echo")}","data":{"a":1}}""").resolved() as JSONObject
            assertEquals("POST", json.getJSONObject("data").getString("method"))
            assertEquals("{\"a\":1}", json.getJSONObject("data").getString("body"))

            val form = callBridge(
                page, "httpPut",
                """{"url":"${server.url("/echo")}","data":{"a":"1","b":"x y"},"config":{"headers":{"Content-Type":"application/x-www-form-urlencoded"}}}"""
            ).resolved() as JSONObject
            // Form encoding joins pairs with & and turns the space in "x y" into +, which gives
            // a=1&b=x+y.
            assertEquals("a=1&b=x+y", form.getJSONObject("data").getString("body"))

            val multipart = callBridge(
                page, "httpPatch",
                """{"url":"${server.url("/echo")}","data":{"field":"value"},"config":{"headers":{"Content-Type":"multipart/form-data"}}}"""
            ).resolved() as JSONObject
            // Only the prefix is checked, because a multipart content type carries a boundary
            // parameter after the media type.
            assertTrue(multipart.getJSONObject("data").getString("contentType").startsWith("multipart/form-data"))
            assertTrue(multipart.getJSONObject("data").getString("body").contains("name=field"))

            // These methods send no body here; each one only has to resolve with status 200.
            for (method in listOf("httpDelete", "httpOptions", "httpHead")) {
                assertEquals(200, (callBridge(page, method, """{"url":"${server.url("/echo")}"}""").resolved() as JSONObject).getInt("status"))
            }
        }
    }

    @Test
    fun httpErrorPaths() {
        // /missing always answers 404 with a JSON body. /slow sleeps 1500 ms before it answers, so
        // a shorter client timeout expires first.
        LocalHttpServer(
            mapOf(
                "/missing" to { exchange -> exchange.reply(404, """{"error":"gone"}""") },
                "/slow" to { exchange -> Thread.sleep(1500); exchange.reply(200, "{}") },
            )
        ).use { server ->
            val page = runningPage()
            // A 404 rejects instead of resolving, but the rejection still holds the parsed
            // response with its status and data.
            val notFound = callBridge(page, "httpGet", """{"url":"${server.url("/missing")}"}""").rejection() as JSONObject
            assertEquals(404, notFound.getJSONObject("response").getInt("status"))
            assertEquals("gone", notFound.getJSONObject("response").getJSONObject("data").getString("error"))
            assertEquals("url.invalid", callBridge(page, "httpGet", """{"url":""}""").rejection())
            // The timeout is in milliseconds: 200 is far under the server's 1500 ms sleep, so the
            // call rejects with the timeout code.
            assertEquals(
                "Eitri.HttpServiceError.timeOutExceeded",
                callBridge(page, "httpGet", """{"url":"${server.url("/slow")}","config":{"timeout":200}}""").rejection()
            )
            // Header values must be strings. The number 3 is refused with a message that names the
            // header.
            assertEquals(
                "Header 'X-Count' must be a string",
                callBridge(page, "httpGet", """{"url":"${server.url("/missing")}","config":{"headers":{"X-Count":3}}}""").rejection()
            )
            // Here the header name is lower-case, yet it still selects multipart, so the
            // content-type match ignores case. With no data the call rejects with the empty-data
            // error.
            assertEquals(
                "Eitri.MultipartFormDataError.dataIsEmpty",
                callBridge(page, "httpPost", """{"url":"${server.url("/missing")}","config":{"headers":{"content-type":"multipart/form-data"}}}""").rejection()
            )
        }
    }

    @Test
    fun httpStreamSendsItsBodyOnceReadyAndCancels() {
        // /stream replies with a short plain-text body. /endless writes one byte every 100 ms for
        // 50 rounds, about five seconds, so it is still sending when it gets cancelled.
        LocalHttpServer(
            mapOf(
                "/stream" to { exchange -> exchange.reply(200, "chunked body", "text/plain") },
                "/endless" to { exchange ->
                    exchange.sendResponseHeaders(200, 0)
                    repeat(50) { exchange.responseBody.write("x".toByteArray()); exchange.responseBody.flush(); Thread.sleep(100) }
                },
            )
        ).use { server ->
            val page = runningPage()
            // Starting a stream resolves with the status and a dataChannel id. Body events on that
            // channel are only named user-<channel> in the scripts.
            val started = callBridge(page, "httpGetStream", """{"url":"${server.url("/stream")}"}""").resolved() as JSONObject
            assertEquals(200, started.getInt("status"))
            val channel = started.getString("dataChannel")
            // Body events are held back: none reach the page for this channel until
            // httpStreamReady is called with it.
            assertFalse(TestHost.scriptsOf(page).any { it.contains("user-$channel") })
            callBridge(page, "httpStreamReady", """{"dataChannel":"$channel"}""")
            // Waits for the channel's event marked final; its success flag shows that the stream
            // ended normally.
            val last = JSONObject(eventData(awaitAnyScript(page) { it.contains("\"user-$channel\"") && it.contains("\"final\":true") }))
            assertTrue(last.getBoolean("success"))
            // The body may arrive split over several text events, so their text parts are joined
            // in order to rebuild it.
            val text = TestHost.scriptsOf(page).filter { it.contains("\"user-$channel\"") && it.contains("\"text\"") }
                .joinToString("") { JSONObject(eventData(it)).getJSONObject("data").getString("text") }
            assertEquals("chunked body", text)

            // The POST variant opens a channel on the endless route. The channel is made ready and
            // then cancelled once its first event has arrived.
            val endless = (callBridge(page, "httpPostStream", """{"url":"${server.url("/endless")}"}""").resolved() as JSONObject).getString("dataChannel")
            callBridge(page, "httpStreamReady", """{"dataChannel":"$endless"}""")
            awaitAnyScript(page) { it.contains("\"user-$endless\"") }
            callBridge(page, "httpCancelStream", """{"dataChannel":"$endless"}""")
            // The count is taken right after cancelling. After the 800 ms wait, any event still on
            // its way would be delivered, so an unchanged count shows that nothing more was sent.
            val count = TestHost.scriptsOf(page).count { it.contains("\"user-$endless\"") }
            Thread.sleep(800)
            // Idling the main looper runs the work queued on it, so a pending script would show up
            // before the recount.
            shadowOf(Looper.getMainLooper()).idle()
            // A cancelled stream sends nothing more, not even its final event.
            assertEquals(count, TestHost.scriptsOf(page).count { it.contains("\"user-$endless\"") })
            assertFalse(TestHost.scriptsOf(page).any { it.contains("\"user-$endless\"") && it.contains("\"final\":true") })
        }
    }

    @Test
    fun httpUploadSendsAFileAsRawBodyOrMultipart() {
        LocalHttpServer(mapOf("/echo" to echo)).use { server ->
            val page = runningPage()
            // The file is first saved through the bridge. The fileId and fileName it returns build
            // the file reference that both uploads take.
            val saved = callBridge(page, "fileSaveBase64", """{"fileName":"note.txt","base64":"aGVsbG8=","shared":false}""").resolved() as JSONObject
            val file = """{"fileId":"${saved.getString("fileId")}","fileName":"${saved.getString("fileName")}","size":5,"mimeType":"text/plain","origin":"IO","shared":false}"""
            // With a file and no multipartData, the file's content is sent as the raw request body
            // under the given method.
            val raw = callBridge(page, "httpUpload", """{"url":"${server.url("/echo")}","method":"PUT","file":$file}""").resolved() as JSONObject
            assertEquals("PUT", raw.getJSONObject("data").getString("method"))
            assertEquals("hello", raw.getJSONObject("data").getString("body"))
            // multipartData mixes a file part and a plain value part. The body must hold the file
            // name, the file content and the value.
            val multipart = callBridge(
                page, "httpUpload",
                """{"url":"${server.url("/echo")}","method":"POST","multipartData":[{"field":"doc","file":$file},{"field":"title","value":"Notes"}]}"""
            ).resolved() as JSONObject
            val body = multipart.getJSONObject("data").getString("body")
            assertTrue(body, body.contains("filename=\"note.txt\"") && body.contains("hello") && body.contains("Notes"))
        }
    }

    @Test
    fun storageKeepsItemsPerAppSecureAndShared() {
        val page = runningPage()
        // Writes resolve with no data: never the store's items.
        assertEquals("{}", callBridge(page, "storageSetItem", """{"key":"plain","value":"v1"}""").resolved().toString())
        assertEquals("{}", callBridge(page, "storageSetItem", """{"key":"token","value":"s3cret","options":{"secure":true}}""").resolved().toString())
        assertEquals("{}", callBridge(page, "storageSetItem", """{"key":"cartId","value":"c9","options":{"shared":true}}""").resolved().toString())
        assertEquals("v1", callBridge(page, "storageGetItem", """{"key":"plain"}""").resolved())
        assertEquals("s3cret", callBridge(page, "storageGetItem", """{"key":"token","options":{"secure":true}}""").resolved())
        assertEquals("c9", callBridge(page, "storageGetItem", """{"key":"cartId","options":{"shared":true}}""").resolved())
        // A secure item is not visible through the plain store: reading token without options
        // gives JSONObject.NULL.
        assertEquals(JSONObject.NULL, callBridge(page, "storageGetItem", """{"key":"token"}""").resolved())
        // storageKeys returns only the plain key. storageKeysAll returns three entries after one
        // plain, one secure and one shared write.
        assertEquals("[\"plain\"]", callBridge(page, "storageKeys", "{}").resolved().toString())
        assertEquals(3, (callBridge(page, "storageKeysAll").resolved() as org.json.JSONArray).length())
        assertEquals("{}", callBridge(page, "storageRemoveItem", """{"key":"plain"}""").resolved().toString())
        assertEquals(JSONObject.NULL, callBridge(page, "storageGetItem", """{"key":"plain"}""").resolved())
        // Clearing with shared set empties the shared store, so the shared cartId then reads as
        // NULL.
        callBridge(page, "storageClear", """{"options":{"shared":true}}""").resolved()
        assertEquals(JSONObject.NULL, callBridge(page, "storageGetItem", """{"key":"cartId","options":{"shared":true}}""").resolved())
        assertEquals("{}", callBridge(page, "storageClearAll").resolved().toString())
        // After storageClearAll no keys are left in any of the stores.
        assertEquals(0, (callBridge(page, "storageKeysAll").resolved() as org.json.JSONArray).length())
    }

    @Test
    fun storageWithoutARunningAppHasNoSlug() {
        // The machine is kept so that its super-app context can be changed after the page is
        // running.
        val machine = configuredMachine()
        val page = runningPage(machine)
        // Without a current app context, storage has no slug to key items by, so even a plain read
        // rejects.
        machine.superApp.superAppContext?.currentEitriAppContext = null
        assertEquals("Eitri.StorageServiceError.slugNotFound", callBridge(page, "storageGetItem", """{"key":"plain"}""").rejection())
    }

    @Test
    fun dynamicMethodsReachTheHostsExposedMethods() {
        val machine = configuredMachine()
        // The handler gets the call's args as params.data and the calling app's slug as
        // params.slug. The map it returns reaches the page as a JSON object.
        machine.bridge.exposeMethod("host", "greet") { params -> mapOf("hello" to params.data.getString("name"), "slug" to params.slug) }
        val page = runningPage(machine)
        val reply = callBridge(page, "dynamicMethod", """{"namespace":"host","methodName":"greet","args":{"name":"Ana"}}""").resolved() as JSONObject
        assertEquals("Ana", reply.getString("hello"))
        assertEquals("shop", reply.getString("slug"))
        val descriptors = callBridge(page, "dynamicMethodGetDescriptors").resolved().toString()
        // Descriptors list each exposed method by namespace and methodName.
        assertTrue(descriptors, descriptors.contains("\"namespace\":\"host\"") && descriptors.contains("\"methodName\":\"greet\""))
        // A method missing from a known namespace rejects with a code that names namespace:method
        // in brackets.
        assertEquals(
            "dynamic.method.not.found[host:wave]",
            callBridge(page, "dynamicMethod", """{"namespace":"host","methodName":"wave"}""").rejection()
        )
    }
}
