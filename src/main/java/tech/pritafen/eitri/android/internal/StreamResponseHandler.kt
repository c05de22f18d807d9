/*
 * Processes one streaming HTTP response in three phases. Error statuses fail startDeferred and
 * stop. Otherwise startDeferred is completed with the id, status and headers, and reading waits
 * until finishedDeferred completes. The body is then read in pieces and each piece is published on
 * the event bus under requestId. A final done event follows unless cancelFlag stopped the loop.
 * The cancel flag and the scope are both checked on every read, so either one can stop streaming.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpError
import tech.pritafen.eitri.android.service.model.HttpErrorResponse
import tech.pritafen.eitri.android.service.model.HttpStreamChunkData
import tech.pritafen.eitri.android.service.model.HttpStreamChunkPayload
import tech.pritafen.eitri.android.service.model.HttpStreamResponse

/**
 * Handles a [HttpResponse] from a streaming HTTP request, reading chunks from the body channel
 * and publishing them to the [SharedMethodEventBus] until the stream ends or is cancelled.
 */
class StreamResponseHandler(
    private val service: HttpService,
    private val params: HttpCallParams,
    private val startDeferred: CompletableDeferred<HttpStreamResponse>,
    private val requestId: String,
    private val finishedDeferred: CompletableDeferred<Unit>,
    private val cancelFlag: AtomicBoolean,
    private val scope: CoroutineScope,
    private val eventBus: SharedMethodEventBus
) {
    suspend fun handle(response: HttpResponse) {
        val status = response.status.value
        val statusText = response.status.description
        val headers = service.toUniqueMap(response.headers)

        // Any status from 300 up counts as an error, so 304 fails while 299 streams. No event is
        // published on the bus on this path, only the exceptional start.
        if (status >= 300) {
            // consume error body as text and complete exceptionally
            val body = response.bodyAsText()
            val httpError =
                HttpError(HttpErrorResponse(body, status, headers))
            // When the call config has headers, they are copied onto the error's request. When the
            // config or its headers are null, the error keeps whatever request headers it was
            // given.
            params.config?.headers?.let { responseHeaders ->
                httpError.request.headers = responseHeaders
            }
            startDeferred.completeExceptionally(httpError)
            return
        }

        // Complete start with assigned id and initial metadata so subscribers know a stream exists
        startDeferred.complete(
            HttpStreamResponse(
                requestId,
                status,
                statusText,
                headers
            )
        )

        // Body reading is held here until another party completes finishedDeferred. If that
        // deferred fails, await throws and nothing is streamed. If it is never completed, handle
        // stays suspended with the response still open.
        finishedDeferred.await()

        // Stream the response and publish chunks as they arrive.
        val channel = response.call.body<ByteReadChannel>()

        Log.d("HttpService", "startHttpStream loop start channel=$requestId isClosedForRead=${channel.isClosedForRead}")

        while (!channel.isClosedForRead) {
            // Honor cancellation requests coming from the caller or the surrounding scope.
            if (cancelFlag.get()) break
            scope.ensureActive()
            // readRemaining waits until 8192 bytes have arrived or the channel ends. For example,
            // a 20000-byte body gives packets of up to 8192 bytes each, with the last one holding
            // the remainder.
            val packet = channel.readRemaining(8192)
            while (!packet.endOfInput && !cancelFlag.get()) {
                scope.ensureActive()
                // readBytes with no count drains the whole packet, so endOfInput becomes true and
                // the inner loop normally runs once per packet.
                val bytes = packet.readBytes()
                val chunk = String(bytes, Charsets.UTF_8)
                Log.d("HttpService", "startHttpStream publishing chunk channel=$requestId bytes=${bytes.size}")
                eventBus.publish(
                    requestId, HttpStreamChunkPayload(
                        true,
                        done = false,
                        chunkData = HttpStreamChunkData(chunk)
                    )
                )
            }
        }

        // A cancelled stream cancels the channel and publishes no done event. A loop that ran to
        // the channel's end publishes done = true. A CancellationException thrown by ensureActive
        // skips both branches.
        if (cancelFlag.get()) {
            Log.d("HttpService", "startHttpStream loop stopped by cancelFlag channel=$requestId")
            channel.cancel(null)
        } else {
            Log.d("HttpService", "startHttpStream loop ended channel=$requestId")
            eventBus.publish(
                requestId, HttpStreamChunkPayload(
                    true,
                    done = true
                )
            )
        }
    }
}
