/*
 * Performs one HTTP call with the given Ktor client and returns the result as an HttpResponseDTO.
 * The request gets its URL, then HttpService applies the method and params. After execution, the
 * service checks the response against params.config for errors, reads the body as text and reduces
 * the headers to a single map.
 */
package tech.pritafen.eitri.android.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.HttpResponseDTO

internal class HttpCallSuspendLambda(
    private val client: HttpClient,
    private val url: String,
    private val service: HttpService,
    private val params: HttpCallParams,
    private val method: HttpMethod
) {
    suspend operator fun invoke(): HttpResponseDTO {
        val request = HttpRequestBuilder().apply {
            url(this@HttpCallSuspendLambda.url)
            service.prepareRequest(this, method, params)
        }
        val response = HttpStatement(request, client).execute()
        service.checkHttpErrors(params.config, response)
        val textResponse = service.getTextResponse(response)
        // HttpStatusCode destructures into its numeric value and its description, which become the
        // DTO's code and message.
        val (code, message) = response.status
        return HttpResponseDTO(textResponse, code, message, service.toUniqueMap(response.headers))
    }
}
