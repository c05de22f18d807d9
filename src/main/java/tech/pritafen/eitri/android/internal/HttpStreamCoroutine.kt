/*
 * Runs one streaming HTTP request under a timeout and turns its failures into a result for the
 * caller. run wraps HttpRequestLambda in withTimeout, and the lambda shares the result and done
 * deferreds, the closed flag and the event bus channel. A failure before the result is set
 * completes the result exceptionally. A failure after it is set is sent as a final error chunk on
 * the channel instead. Every path ends by dropping the channel from service.activeStreams.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred

import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.HttpStreamChunkPayload
import tech.pritafen.eitri.android.service.model.HttpStreamResponse

internal class HttpStreamCoroutine(
    private val client: io.ktor.client.HttpClient,
    private val channel: String,
    private val url: String,
    private val closed: AtomicBoolean,
    private val result: CompletableDeferred<HttpStreamResponse>,
    private val done: CompletableDeferred<Unit>,
    private val eventBus: SharedMethodEventBus,
    private val service: HttpService,
    private val params: HttpCallParams,
    private val httpMethod: HttpMethod
) {
    suspend fun run() {
        try {
            // The limit comes from service.resolveTimeout on the optional config timeout. When it
            // runs out, the block is cancelled and TimeoutCancellationException leaves
            // withTimeout.
            kotlinx.coroutines.withTimeout(service.resolveTimeout(params.config?.timeout)) {
                HttpRequestLambda(
                    client,
                    url,
                    channel,
                    closed,
                    result,
                    done,
                    eventBus,
                    service,
                    params,
                    httpMethod
                )()
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // This catch must come before the CancellationException catch, because a timeout is
            // also a cancellation. If the caller is still waiting on result, it gets the error.
            if (!result.isCompleted) {
                result.completeExceptionally(e)
            } else {
                // The result was already delivered, so the end of the stream is reported to
                // subscribers as an error chunk with done set.
                Log.e("HttpService", "Stream timeout: ${e.message}")
                eventBus.publish(
                    channel,
                    HttpStreamChunkPayload(
                        success = false,
                        error = "stream.timeout.exceeded",
                        done = true,
                    ),
                )
            }
        } catch (e: CancellationException) {
            Log.d("HttpService", "startHttpStream CancellationException channel=${channel} message=${e.message}")
            // After the result is set, a cancellation is only logged, and no closing chunk is
            // published.
            if (!result.isCompleted) {
                result.completeExceptionally(e)
            }
        } catch (e: Exception) {
            // CancellationException is caught above, so only other failures reach here. The
            // message falls back to "stream.error" when it is null.
            if (!result.isCompleted) {
                result.completeExceptionally(e)
            } else {
                Log.e("HttpService", "Stream error: ${e.message}")
                eventBus.publish(
                    channel,
                    HttpStreamChunkPayload(
                        success = false,
                        error = e.message ?: "stream.error",
                        done = true,
                    ),
                )
            }
        } finally {
            Log.d("HttpService", "startHttpStream finally block channel=${channel}")
            // Dropping the channel here frees its slot whether the stream finished, failed or was
            // cancelled.
            service.activeStreams.remove(channel)
        }
    }
}
