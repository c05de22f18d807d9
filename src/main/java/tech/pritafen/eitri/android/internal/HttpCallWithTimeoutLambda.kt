/*
 * Runs one HTTP call under a time limit. HttpService resolves the limit from the call's configured
 * timeout, or from null when no config is set. HttpCallSuspendLambda makes the actual request
 * inside withTimeout.
 */
package tech.pritafen.eitri.android.internal

import io.ktor.client.HttpClient
import kotlinx.coroutines.withTimeout
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.HttpResponseDTO

private class HttpCallWithTimeoutLambda(
    private val client: HttpClient,
    private val url: String,
    private val httpService: HttpService,
    private val params: HttpCallParams,
    private val method: HttpMethod,
) {
    suspend fun call(): HttpResponseDTO =
        withTimeout(
            httpService.resolveTimeout(
                params.config?.timeout,
            ),
        ) {
            HttpCallSuspendLambda(
                client,
                url,
                httpService,
                params,
                method,
            ).invoke()
        }
}
