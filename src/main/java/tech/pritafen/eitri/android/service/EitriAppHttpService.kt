/*
 * Turns bridge HTTP calls into response DTOs for the Eitri App. Each verb helper forwards to
 * request, which lets the injected HttpService do the transfer and then converts the body with
 * parseHttpResponseData. An HttpError becomes a SuperAppServiceError that carries the status, the
 * headers and the parsed body. A coroutine timeout becomes a plain Exception with a fixed message
 * key, and any other failure is logged and rethrown. requestStream maps errors the same way for
 * streamed calls, and it also publishes an error chunk on the event bus under a newly generated
 * request id.
 */
package tech.pritafen.eitri.android.service

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.UUID

import kotlinx.coroutines.TimeoutCancellationException

import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus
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
 * Android Service class to make remote HTTP Call using message received by Eitri App.
 */
class EitriAppHttpService(httpService: HttpService) {
    var httpService: HttpService = httpService
    val gson: Gson = JsonUtils.baseGson

    suspend fun get(args: HttpCallParams): EitriAppHttpResponseDTO {
        return this.request(HttpMethod.GET, args)
    }

    suspend fun post(args: HttpCallParams): EitriAppHttpResponseDTO {
        return this.request(HttpMethod.POST, args)
    }

    suspend fun put(args: HttpCallParams): EitriAppHttpResponseDTO {
        return this.request(HttpMethod.PUT, args)
    }

    suspend fun delete(args: HttpCallParams): EitriAppHttpResponseDTO {
        return this.request(HttpMethod.DELETE, args)
    }

    suspend fun patch(args: HttpCallParams): EitriAppHttpResponseDTO {
        return this.request(HttpMethod.PATCH, args)
    }

    suspend fun head(args: HttpCallParams): EitriAppHttpResponseDTO {
        return this.request(HttpMethod.HEAD, args)
    }

    suspend fun options(args: HttpCallParams): EitriAppHttpResponseDTO {
        return this.request(HttpMethod.OPTIONS, args)
    }

    /**
     * The catch order matters: HttpError and TimeoutCancellationException are matched before the
     * generic Exception clause, so only other failures reach the log-and-rethrow branch. A
     * malformed JSON body on the success path throws from parseHttpResponseData and ends up in
     * that generic branch.
     */
    suspend fun request(
        method: HttpMethod,
        args: HttpCallParams
    ): EitriAppHttpResponseDTO {
        try {
            val res = this.httpService.callHttpMethod(method, args)
            val parsedData = parseHttpResponseData(res.data, res.headers)
            return EitriAppHttpResponseDTO(
                data = parsedData,
                status = res.status,
                statusText = res.statusText,
                headers = res.headers
            )
        } catch (e: HttpError) {
            Log.e("EitriAppHttpService", "HttpError on request", e)
            val errorResponse = e.response
            val parsedData = parseHttpResponseData(
                data = errorResponse.data, headers = errorResponse.headers
            )
            val resError = EitriAppHttpError(
                EitriAppHttpErrorResponse(
                    data = parsedData, status = errorResponse.status, headers = errorResponse.headers
                )
            )
            // The error object is built from response data only, so the original request headers
            // are copied onto it afterwards.
            resError.request.headers = e.request.headers
            throw SuperAppServiceError(resError)
        } catch (e: TimeoutCancellationException) {
            // The caller gets an ordinary exception whose message is this key, not the coroutine
            // cancellation.
            throw Exception("Eitri.HttpServiceError.timeOutExceeded")
        } catch (e: Exception) {
            Log.e("EitriAppHttpService", "GenericException on request", e)
            throw e
        }
    }

    suspend fun requestStream(
        method: HttpMethod,
        params: HttpCallParams,
        eventBus: SharedMethodEventBus
    ): Any {
        // The same id is handed to startHttpStream and tags the error chunk below, so listeners on
        // the bus can match the chunk to this stream.
        val requestId = UUID.randomUUID().toString()
        return try {
            httpService.startHttpStream(method, params, eventBus, requestId)
        } catch (e: HttpError) {
            //publish error before send error
            Log.e("EitriAppHttpService", "HttpError on stream request", e)
            val errorPayload = HttpStreamChunkPayload(
                success = false,
                errorMessage = "HTTP ${e.response.status}: ${e.response.data}",
                final = false
            )
            eventBus.publish(requestId, errorPayload)

            throw SuperAppServiceError(
                EitriAppHttpError(
                    response = EitriAppHttpErrorResponse(
                        data = parseHttpResponseData(e.response.data, e.response.headers),
                        status = e.response.status,
                        headers = e.response.headers,
                    )
                ).apply {
                    this.request.headers = e.request.headers
                }
            )
        } catch (e: TimeoutCancellationException) {
            throw Exception("Eitri.HttpServiceError.timeOutExceeded")
        } catch (e: Exception) {
            Log.e("EitriAppHttpService", "GenericException on stream request", e)
            throw e
        }
    }

    /**
     * Example: the body {"a":1} with content-type "application/json; charset=utf-8" returns a
     * JsonObject, while the same text under "text/plain" comes back as the String itself. Null
     * data is turned into an empty string before either branch runs.
     */
    private fun parseHttpResponseData(
        data: String?,
        headers: Map<String, String>
    ): Any {
        if (isJsonResponse(headers)) {
            return JsonParser.parseString(data.orEmpty())
        }
        return data.orEmpty()
    }

    private fun isJsonResponse(headers: Map<String, String>): Boolean {
        val contentTypeKeyLowerCase = "content-type"
        // The lookup uses the exact key "content-type", so a header stored as "Content-Type" is
        // not seen and the body stays a string. The prefix test accepts parameters such as charset
        // after the media type.
        return headers[contentTypeKeyLowerCase]?.startsWith("application/json") ?: false
    }

}
