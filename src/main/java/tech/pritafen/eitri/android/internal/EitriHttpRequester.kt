package tech.pritafen.eitri.android.internal

import android.util.Log
import com.google.gson.JsonParser
import java.util.UUID
import kotlinx.coroutines.TimeoutCancellationException
import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.EitriAppHttpError
import tech.pritafen.eitri.android.service.model.EitriAppHttpErrorResponse
import tech.pritafen.eitri.android.service.model.EitriAppHttpResponseDTO
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpError
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.HttpStreamChunkPayload
import tech.pritafen.eitri.android.service.model.SuperAppServiceError
import tech.pritafen.eitri.android.utils.JsonUtils

/**
 * Wraps HttpService calls and maps their failures to SuperAppServiceError or timeout exceptions.
 */
internal class EitriHttpRequester(
    private var httpService: HttpService,
) {
    init {
        JsonUtils.getBaseGson()
    }

    /**
     * Parses the body as JSON when the content type is JSON; otherwise returns it unchanged.
     */
    companion object {
        @JvmStatic
        fun parseResponseBody(body: String, headers: Map<String, String?>): Any {
            return when {
                // The header key is matched exactly as "content-type", and only bodies whose type
                // starts with "application/json" are parsed. For example, "application/json;
                // charset=utf-8" yields a JsonElement, while "text/plain" yields the original
                // String.
                headers["content-type"]?.startsWith("application/json") == true ->
                    JsonParser.parseString(body)
                else -> body
            }
        }
    }

    suspend fun streamRequest(
        method: HttpMethod,
        params: HttpCallParams,
        eventBus: SharedMethodEventBus
    ): Any {
        // Events for this stream on the bus are keyed by this id, including the error chunk
        // published below.
        val requestId = UUID.randomUUID().toString()
        return try {
            httpService.startHttpStream(method, params, eventBus, requestId)
        } catch (e: HttpError) {
            //publish error before send error
            Log.e("EitriAppHttpService", "HttpError on stream request", e)
            // Listeners on the bus get an error chunk with done = false before the exception is
            // thrown. For example, status 404 gives data "HTTP 404: " followed by the body.
            val errorPayload = HttpStreamChunkPayload(
                done = false,
                data = "HTTP ${e.response.status}: ${e.response.data}",
                error = true
            )
            eventBus.publish(requestId, errorPayload)

            // The caller receives the parsed body, status and response headers, with the failed
            // request's headers copied onto the error.
            throw SuperAppServiceError(
                EitriAppHttpError(
                    response = EitriAppHttpErrorResponse(
                        data = parseResponseBody(e.response.data, e.response.headers),
                        status = e.response.status,
                        headers = e.response.headers,
                    )
                ).apply {
                    this.request.headers = e.request.headers
                }
            )
        } catch (e: TimeoutCancellationException) {
            // Caught before the generic Exception branch so a timeout always surfaces as this
            // fixed message key; the original exception is not attached.
            throw Exception("Eitri.HttpServiceError.timeOutExceeded")
        } catch (e: Exception) {
            // Any other failure is logged and rethrown unchanged.
            Log.e("EitriAppHttpService", "GenericException on stream request", e)
            throw e
        }
    }


    suspend fun sendRequest(
        method: HttpMethod,
        params: HttpCallParams,
    ): EitriAppHttpResponseDTO {
        return try {
            // Call the HTTP method and get the response
            val response = httpService.callHttpMethod(method, params)

            // Wrap the response, parsing JSON bodies
            val _httpResponse =
                EitriAppHttpResponseDTO(
                    parseResponseBody(response.data, response.headers),
                    response.status,
                    response.statusText,
                    response.headers
                )
            _httpResponse
        } catch (e: HttpError) {
            // Handle HTTP errors
            Log.e("EitriAppHttpService", "HttpError on request", e)
            // Same error mapping as streamRequest, but nothing is published because there is no
            // event bus here.
            throw SuperAppServiceError(
                EitriAppHttpError(
                    response = EitriAppHttpErrorResponse(
                        data = parseResponseBody(e.response.data, e.response.headers),
                        status = e.response.status,
                        headers = e.response.headers,
                    )
                ).apply {
                    this.request.headers = e.request.headers // Reassigning request headers to error
                }
            )
        } catch (e: TimeoutCancellationException) {
            throw Exception("Eitri.HttpServiceError.timeOutExceeded")
        } catch (e: Exception) {
            Log.e("EitriAppHttpService", "GenericException on request", e)
            throw e
        }
    }
}
