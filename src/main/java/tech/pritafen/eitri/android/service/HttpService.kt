/*
 * Runs HTTP calls through a Ktor client on the OkHttp engine and returns either a response DTO or
 * a thrown HttpError for statuses of 300 and up. Every request is built by prepareRequest, which
 * reads HttpCallParams and picks the body encoding from the caller's content-type header.
 * Streaming calls run in a background coroutine: it reports the status first, then waits on a
 * ready signal before publishing body chunks to an event bus channel. The activeStreams map is the
 * state shared by startHttpStream, signalStreamReady and the two cancel methods. Redirects are
 * followed by the shared client unless the config turns them off, in which case a separate client
 * is built for that call.
 */
package tech.pritafen.eitri.android.service

import android.os.Build
import android.util.Log

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LinkedTreeMap

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.utils.io.core.buildPacket
import io.ktor.utils.io.core.writeFully

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient

import tech.pritafen.eitri.android.internal.StreamHandle
import tech.pritafen.eitri.android.internal.UrlQueryEncoder
import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus
import tech.pritafen.eitri.android.service.model.CancelStreamInput
import tech.pritafen.eitri.android.service.model.DownloadInput
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpConfig
import tech.pritafen.eitri.android.service.model.HttpError
import tech.pritafen.eitri.android.service.model.HttpErrorResponse
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.HttpResponseDTO
import tech.pritafen.eitri.android.service.model.HttpStreamChunkData
import tech.pritafen.eitri.android.service.model.HttpStreamChunkPayload
import tech.pritafen.eitri.android.service.model.HttpStreamResponse
import tech.pritafen.eitri.android.service.model.MultipartFileDescriptor
import tech.pritafen.eitri.android.utils.JsonUtils

/**
 * Three constructors exist; baseOkHttpBuilder is null only when the service is built from a ready
 * engine.
 */
class HttpService {

    companion object {
        private const val TAG = "HttpService"
    }

    /**
     * Header names are lowercased, and multiple values are joined with ", ". For example,
     * Set-Cookie with values "a=1" and "b=2" becomes "set-cookie" -> "a=1, b=2". Names differing
     * only in case collapse into one key, and the later one wins.
     */
    fun Headers.toUniqueMap(): Map<String, String> {
        val headersMap = HashMap<String, String>()
        for ((key, values) in this.entries()) {
            headersMap[key.lowercase()] = values.joinToString(", ") // separating multi-values
        }
        return headersMap
    }

    /**
     * Shared client that always follows redirects; selectHttpClient returns it unless redirects
     * are disabled.
     */
    val httpClient: HttpClient
    /**
     * Kept so selectHttpClient can build a non-redirecting client from the same OkHttp settings.
     */
    private val baseOkHttpBuilder: OkHttpClient.Builder?
    private var gson = JsonUtils.baseGson
    /**
     * Milliseconds, used by resolveTimeout when the config gives no positive timeout.
     */
    private val DEFAULT_HTTP_TIMEOUT = 60_000L
    /**
     * Always compared ignoring case, since callers may send "Content-Type" or any other casing.
     */
    private val HEADER_CONTENT_TYPE = "content-type"

    /**
     * Throws "url.invalid" for a null or empty URL. The timeout covers sending the request, the
     * error check and reading the body text, and exceeding it raises TimeoutCancellationException.
     */
    @Throws(TimeoutCancellationException::class)
    suspend fun callHttpMethod(httpMethod: HttpMethod, args: HttpCallParams): HttpResponseDTO {
        val url = args.url

        if (url.isNullOrEmpty()) {
            throw Exception("url.invalid")
        }

        // Only API 24 and below get the query re-encoded by UrlQueryEncoder; newer versions pass
        // the URL unchanged.
        val safeUrl = url.fixUrlEncodingOnOlderApis()
        val client = selectHttpClient(args)

        return withContext(Dispatchers.IO) {
            withTimeout(resolveTimeout(args.config?.timeout)) {
                val response = client.request(safeUrl) {
                    prepareRequest(this, httpMethod, args)
                }
                // For statuses of 300 and up this reads the body and throws HttpError, so a DTO is
                // only built for statuses below 300.
                checkHttpErrors(args.config, response)
                HttpResponseDTO(
                    getTextResponse(response),
                    response.status.value,
                    response.status.description,
                    response.headers.toUniqueMap()
                )
            }
        }
    }

    // ── HTTP streaming ─────────────────────────────────────────────────────────

    // Active streams keyed by data channel name.
    private val activeStreams = ConcurrentHashMap<String, StreamHandle>()

    /**
     * Starts an HTTP request whose response body is streamed through [eventBus] on [channelName].
     * Returns as soon as the response status is known; the body is only sent once
     * [signalStreamReady] has been called for the channel.
     */
    @Throws(TimeoutCancellationException::class)
    suspend fun startHttpStream(
        httpMethod: HttpMethod,
        args: HttpCallParams,
        eventBus: SharedMethodEventBus,
        channelName: String
    ): HttpStreamResponse {
        // Same URL rule as callHttpMethod: null or empty throws "url.invalid" before anything is
        // launched.
        val url = args.url
        if (url.isNullOrEmpty()) throw Exception("url.invalid")

        val safeUrl = url.fixUrlEncodingOnOlderApis()
        val client = selectHttpClient(args)

        // Completed with the status as soon as headers arrive, or completed exceptionally if
        // anything fails first; the caller suspends on it.
        val statusDeferred = CompletableDeferred<HttpStreamResponse>()
        // Shared through the StreamHandle; once the cancel methods set it, the loop stops and
        // neither a final nor an error chunk is published.
        val cancelledFlag = AtomicBoolean(false)
        // Completed by signalStreamReady; until then the response stays open and no body is read.
        val readySignal = CompletableDeferred<Any?>()

        // Launched in a new scope that is not tied to the caller, so the body keeps streaming
        // after startHttpStream has returned.
        val job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // execute keeps the response open only while its block runs, so the whole read
                // loop must stay inside it.
                client.prepareRequest(safeUrl) {
                    prepareRequest(this, httpMethod, args)
                }.execute { response ->
                    checkHttpErrors(args.config, response)

                    statusDeferred.complete(
                        HttpStreamResponse(
                            dataChannel = channelName,
                            status = response.status.value,
                            statusText = response.status.description,
                            headers = response.headers.toUniqueMap()
                        )
                    )

                    // Wait until the receiving side is ready before sending any data.
                    readySignal.await()

                    val channel = response.bodyAsChannel()
                    // Each read of up to 8192 bytes is decoded on its own and published as one
                    // non-final chunk.
                    val buffer = ByteArray(8192)
                    while (!cancelledFlag.get()) {
                        val bytesRead = channel.readAvailable(buffer, 0, buffer.size)
                        // readAvailable returns a negative count at end of body; a zero count just
                        // loops to read again.
                        if (bytesRead < 0) break // EOF
                        if (bytesRead == 0) continue
                        eventBus.publish(
                            channelName,
                            HttpStreamChunkPayload(success = true, final = false, data = HttpStreamChunkData(String(buffer, 0, bytesRead, Charsets.UTF_8)))
                        )
                    }

                    // The final marker is sent only on a normal end; cancelled streams end
                    // silently.
                    if (!cancelledFlag.get()) {
                        eventBus.publish(channelName, HttpStreamChunkPayload(success = true, final = true))
                    }
                }
            } catch (e: Exception) {
                // Failures before the status is known are rethrown to the caller through the
                // deferred. Failures after it become a final error chunk, unless the stream was
                // cancelled, in which case nothing is sent.
                if (!statusDeferred.isCompleted) {
                    statusDeferred.completeExceptionally(e)
                } else if (!cancelledFlag.get()) {
                    eventBus.publish(
                        channelName,
                        HttpStreamChunkPayload(success = false, errorMessage = e.message ?: "Stream error", final = true)
                    )
                }
            } finally {
                // Runs on every exit path, so later signal or cancel calls for this channel find
                // no handle and do nothing.
                activeStreams.remove(channelName)
            }
        }

        // Registered before awaiting the status, so the receiver can call signalStreamReady as
        // soon as startHttpStream returns.
        activeStreams[channelName] = StreamHandle(job, cancelledFlag, readySignal)
        Log.d(TAG, "startHttpStream registered channel=$channelName jobActive=${job.isActive}")
        return statusDeferred.await()
    }

    // Lets the stream of the given channel start sending its body.
    fun signalStreamReady(dataChannel: String) {
        // An unknown or finished channel yields null, and the call has no effect; completing an
        // already completed signal also has no effect.
        val handle = activeStreams[dataChannel]
        Log.d(TAG, "signalStreamReady dataChannel=$dataChannel handleFound=${handle != null}")
        handle?.readySignal?.complete(Unit)
    }

    fun cancelStream(args: CancelStreamInput) {
        // Remove from the map before cancelling the job.
        val handle = activeStreams.remove(args.dataChannel)
        Log.d(TAG, "cancelStream dataChannel=${args.dataChannel} handleFound=${handle != null} jobActive=${handle?.job?.isActive} activeStreamsKeys=${activeStreams.keys}")
        handle?.cancelled?.set(true)
        handle?.job?.cancel()
    }

    fun cancelAllStreams() {
        Log.d(TAG, "cancelAllStreams count=${activeStreams.size} keys=${activeStreams.keys}")
        // Takes a snapshot first, so the map can be cleared while each collected handle is still
        // cancelled.
        val handles = ArrayList(activeStreams.values)
        activeStreams.clear()
        handles.forEach { handle ->
            Log.d(TAG, "cancelAllStreams cancelling job isActive=${handle.job.isActive}")
            handle.cancelled.set(true)
            handle.job.cancel()
        }
    }

    @Throws(TimeoutCancellationException::class)
    suspend fun downloadFile(args: DownloadInput, file: File) {
        // Only emptiness is checked here, as args.url is not nullable.
        if (args.url.isEmpty()) {
            throw Exception("url.invalid")
        }
        withContext(Dispatchers.IO) {
            withTimeout(resolveTimeout(args.httpConfig?.timeout)) {
                // Always uses the shared redirect-following client. It passes a null config to the
                // error check, so HttpError carries no request headers, and the whole body is
                // loaded into memory before being written.
                val response = httpClient.get(args.url)
                checkHttpErrors(null, response)
                file.writeBytes(response.body<ByteArray>())
            }
        }
    }

    /**
     * The given builder is kept and has its timeouts set to unlimited by generateHttpClient.
     */
    constructor(okHttp: OkHttpClient.Builder) {
        this.baseOkHttpBuilder = okHttp
        this.httpClient = this.generateHttpClient(okHttp)
    }

    constructor() {
        val okHttpBuilder = OkHttpClient.Builder()
        this.baseOkHttpBuilder = okHttpBuilder
        this.httpClient = this.generateHttpClient(okHttpBuilder)
    }

    /**
     * Without a builder, non-redirecting clients are built around this same engine instance.
     */
    constructor(engine: HttpClientEngine) {
        this.baseOkHttpBuilder = null
        this.httpClient = this.generateHttpClientByEngine(engine)
    }

    /**
     * Holds only a non-blank value, so a blank result from the provider is asked for again on the
     * next request.
     */
    private var cachedHostPackageId: String? = null

    /**
     * Supplies the host app's package id, which is added to the User-Agent as `app=`.
     * Empty / blank values are treated as "not available" and are neither cached nor sent.
     */
    var hostPackageIdProvider: (() -> String?)? = null

    /**
     * Example: the provider returns " " -> nothing is cached, " " is returned, and buildUserAgent
     * omits the app part. A later call that returns "a.b" caches it for good.
     */
    private fun resolveHostPackageId(): String? {
        cachedHostPackageId?.let { return it }
        val resolved = hostPackageIdProvider?.invoke()
        if (!resolved.isNullOrBlank()) {
            cachedHostPackageId = resolved
            return resolved
        }
        return resolved
    }

    private fun buildUserAgent(): String {
        // Example: Android release "14" with host "a.b" gives "Eitri/6.0.0 (android; 14;
        // app=a.b)"; without a host it gives "Eitri/6.0.0 (android; 14)".
        val base = "Eitri/6.0.0 (android; ${Build.VERSION.RELEASE}"
        val host = resolveHostPackageId()
        return if (host.isNullOrBlank()) "$base)" else "$base; app=$host)"
    }

    private fun selectHttpClient(args: HttpCallParams): HttpClient {
        // A missing config or a null followRedirects counts as following; only an explicit false
        // switches clients.
        val shouldFollow = args.config?.followRedirects != false
        if (shouldFollow) return httpClient
        val base = baseOkHttpBuilder
        return if (base != null)
            // Builds a new OkHttpClient and Ktor client on every such call, reapplying the
            // unlimited timeouts to the shared builder.
            generateHttpClient(base, mustFollowRedirects = false)
        else
            generateHttpClientByEngine(httpClient.engine, mustFollowRedirects = false)
    }

    private fun String.fixUrlEncodingOnOlderApis(): String {
        // VERSION_CODES.N is API 24, so the comparison includes it.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            UrlQueryEncoder.encodeUrlQuery(this)
        } else {
            this
        }
    }

    suspend fun checkHttpErrors(
        config: HttpConfig?,
        response: HttpResponse,
        forceBodyAsText: Boolean = true
    ) {
        // The 3xx statuses count as errors too, such as an unfollowed 302 when redirects are off.
        if (response.status.value >= 300) {
            // With forceBodyAsText false the error body is an empty string; every caller here uses
            // the default.
            val body = if (forceBodyAsText) response.bodyAsText() else ""
            val error = HttpError(
                HttpErrorResponse(
                    body,
                    response.status.value,
                    response.headers.toUniqueMap()
                )
            )
            // Copies the caller's configured request headers onto the error, only when they exist.
            config?.headers?.let {
                error.request.headers = config.headers
            }
            throw error
        }
    }

    fun prepareRequest(
        builder: HttpRequestBuilder,
        httpMethod: HttpMethod,
        httpArgs: HttpCallParams
    ): HttpRequestBuilder {

        builder.method = httpMethod.ktorMethod

        var wasHttpContentTypeOverwritten = false
        val headers = httpArgs.config?.headers?.asJsonObject

        // Finds the first content-type key in any casing. Its value must be a JSON string or
        // parseHeaders throws, and it is lowercased for the checks below; for example,
        // "Multipart/Form-Data; boundary=x" matches the multipart branch.
        val contentTypeHeaderValue = headers
            ?.entrySet()
            ?.firstOrNull { it.key.equals(HEADER_CONTENT_TYPE, ignoreCase = true) }
            ?.let {
                parseHeaders(it.key, it.value).lowercase()
            }

        // Only one of the three branches can match. Other types such as "text/plain" get no
        // content type or body from this code, except a ByteArray, and their header is copied as
        // given.
        if (contentTypeHeaderValue?.contains("multipart/form-data") == true) {
            processMultipartFormData(builder, httpArgs)
            wasHttpContentTypeOverwritten = true
        }

        if (contentTypeHeaderValue?.contains("application/x-www-form-urlencoded") == true) {
            processFormUrlEncoded(builder, httpArgs)
            wasHttpContentTypeOverwritten = true
        }

        // Add application/json content-type by default (for most fetch requests)
        if (contentTypeHeaderValue.isNullOrEmpty() || contentTypeHeaderValue.startsWith("application/json")) {
            builder.contentType(ContentType.Application.Json)
            wasHttpContentTypeOverwritten = true

            // Serialised with Gson only when the data's string form is non-empty; a null data
            // sends no body.
            if (httpArgs.data?.toString()?.isNotEmpty() == true) {
                builder.setBody(gson.toJson(httpArgs.data))
            }
        }

        val bodyFile = httpArgs.data
        // A ByteArray replaces any body set above, including the Gson one from the JSON branch,
        // while keeping whatever content type was already set.
        if (bodyFile is ByteArray) {
            builder.setBody(bodyFile)
        }

        // The built User-Agent is added only when the caller supplied none under any casing.
        val hasUserAgent = headers
            ?.entrySet()
            ?.any { it.key.equals(HttpHeaders.UserAgent, ignoreCase = true) } == true
        if (!hasUserAgent) {
            builder.header(HttpHeaders.UserAgent, buildUserAgent())
        }

        headers?.keySet()?.forEach {
            // Skipped so that the content type set by a branch is not sent a second time from the
            // config.
            if (it.equals(HEADER_CONTENT_TYPE, ignoreCase = true) && wasHttpContentTypeOverwritten) {
                return@forEach
            }

            // Every remaining header must be a JSON string; a number or boolean makes parseHeaders
            // throw.
            builder.header(it, parseHeaders(it, headers[it]))
        }

        return builder
    }

    private fun parseHeaders(key: String, value: JsonElement): String {
        // Example: {"x-count": 5} is a primitive but not a string, so it throws "Header 'x-count'
        // must be a string".
        return if (value is JsonPrimitive && value.isString) {
            value.asString
        } else {
            throw Exception("Header '$key' must be a string")
        }
    }

    private fun processMultipartFormData(
        builder: HttpRequestBuilder,
        httpArgs: HttpCallParams
    ) {

        builder.contentType(ContentType.MultiPart.FormData)

        // Data must be present and be a Gson map; any other type fails at the cast below.
        val formJson = httpArgs.data
            ?: throw Exception("Eitri.MultipartFormDataError.dataIsEmpty")

        val formMap = formJson as LinkedTreeMap<*, *>

        if (formMap.isEmpty()) {
            throw Exception("Eitri.MultipartFormDataError.dataIsEmpty")
        }

        builder.setBody(
            MultiPartFormDataContent(formData {

                formMap.forEach {
                    val (key, value) = it

                    // A non-string key aborts building the whole form.
                    if (key !is String) {
                        throw Exception("Eitri.MultipartFormDataError.onlyStringsKeysAreAllowed")
                    }

                    when (value) {
                        is String -> {
                            append(key, value)
                        }

                        is MultipartFileDescriptor -> {

                            val partHeaders = Headers.build {
                                // The part's field name is passed separately as the quoted key,
                                // and this header carries only the filename.
                                append(HttpHeaders.ContentDisposition, "filename=\"${value.fileName}\"")

                                append("Content-Type", value.mimeType)
                            }

                            // The size is given from the byte array, so the part length is known
                            // before the packet is built.
                            appendInput(
                                key = "\"${value.fieldName}\"",
                                headers = partHeaders,
                                size = value.data.size.toLong()
                            ) {

                                buildPacket {
                                    writeFully(value.data)
                                }
                            }
                        }

                        else -> {
                            // Numbers, booleans, nested maps and lists are all rejected here.
                            throw Exception("Eitri.MultipartFormDataError.unsupportedDataOnMultipart")
                        }
                    }
                }
            })
        )
    }

    fun resolveTimeout(timeoutFromConfig: Long?): Long {
        // Example: 1500 -> 1500 ms; 0, -5 or null -> 60000 ms.
        return if (timeoutFromConfig != null && timeoutFromConfig > 0) {
            timeoutFromConfig
        } else {
            DEFAULT_HTTP_TIMEOUT
        }
    }

    private fun processFormUrlEncoded(
        builder: HttpRequestBuilder,
        httpArgs: HttpCallParams
    ) {

        builder.contentType(ContentType.Application.FormUrlEncoded)

        // Null or non-map data makes this cast throw rather than sending an empty form.
        val formMap = httpArgs.data as LinkedTreeMap<*, *>

        // An empty map still sets the form content type but sends no body.
        if (formMap.isEmpty()) {
            return
        }

        val parameters = Parameters.build {
            formMap.forEach {
                val (key, value) = it
                // Both key and value must be strings, so {"n": 1} throws
                // "Eitri.FormUrlEncoded.onlyStringsAllowed".
                if (key !is String || value !is String) {
                    throw Exception("Eitri.FormUrlEncoded.onlyStringsAllowed")
                }
                append(key, value)
            }
        }

        builder.setBody(FormDataContent(parameters))
    }

    private fun generateHttpClient(
        okHttpBuilder: OkHttpClient.Builder,
        mustFollowRedirects: Boolean = true
    ): HttpClient {
        // Zero means no limit in OkHttp, leaving timing entirely to the coroutine withTimeout.
        // This changes the builder that was passed in.
        okHttpBuilder
            .connectTimeout(0L, TimeUnit.SECONDS)
            .writeTimeout(0L, TimeUnit.SECONDS)
            .readTimeout(0L, TimeUnit.SECONDS)
        return HttpClient(OkHttp) {
            engine {
                // Built from the given builder, so its other settings carry into the Ktor client.
                preconfigured = okHttpBuilder.build()
            }

            followRedirects = mustFollowRedirects
        }
    }

    /**
     * Shares the given engine rather than creating a new one; only the redirect setting differs.
     */
    private fun generateHttpClientByEngine(engine: HttpClientEngine, mustFollowRedirects: Boolean = true): HttpClient {
        return HttpClient(engine) {
            followRedirects = mustFollowRedirects
        }
    }

    /**
     * If the body cannot be decoded as text, a placeholder with the Content-Type value is returned
     * instead of throwing, for example "[unsupported binary content (image/png)]".
     */
    suspend fun getTextResponse(response: HttpResponse): String {
        return try {
            response.bodyAsText()
        } catch (e: Exception) {
            Log.e(TAG, "bodyAsText content unsupported (${e.message})")
            "[unsupported binary content (${response.headers["Content-Type"]})]"
        }
    }
}
