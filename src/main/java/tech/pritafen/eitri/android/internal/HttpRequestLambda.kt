/*
 * Builds and runs one streaming HTTP request. It creates a request builder for the URL and lets
 * HttpService.prepareRequest configure it with the method and params. It then wraps the builder
 * and client in an HttpStatement and executes it. Each response is handed to a
 * StreamResponseHandler, which shares the same deferreds, cancel flag, request id and event bus,
 * so callers can watch start, finish and cancellation from outside.
 */
package tech.pritafen.eitri.android.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.HttpStreamResponse

/**
 * Suspend lambda that builds the streaming HTTP request through the owning HttpService
 * and hands the response to a [StreamResponseHandler].
 */
class HttpRequestLambda(
    private val client: HttpClient,
    private val url: String,
    private val requestId: String,
    private val cancelFlag: AtomicBoolean,
    private val startDeferred: CompletableDeferred<HttpStreamResponse>,
    private val finishedDeferred: CompletableDeferred<Unit>,
    private val eventBus: SharedMethodEventBus,
    private val service: HttpService,
    private val params: HttpCallParams,
    private val method: HttpMethod
) {
    /**
     * Executes the HTTP request and streams its response within [scope].
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val request = HttpRequestBuilder()
        // The URL is set before prepareRequest receives the same builder, so whatever
        // prepareRequest applies goes on top of it.
        request.url(url)

        service.prepareRequest(
            request,
            method,
            params
        )

        val httpStatement = HttpStatement(
            builder = request,
            client = client
        )

        val streamHandler = StreamResponseHandler(
            service = service,
            params = params,
            startDeferred = startDeferred,
            requestId = requestId,
            finishedDeferred = finishedDeferred,
            cancelFlag = cancelFlag,
            scope = scope,
            eventBus = eventBus
        )

        // In Ktor, execute with a block keeps the response open only until the block returns. The
        // handler must therefore read the whole body inside handle, and its awaits keep the
        // connection open meanwhile.
        httpStatement.execute { response -> streamHandler.handle(response) }
    }
}
