/*
 * Streams an HTTP response body into the target file after the response's status has been checked
 * against the input's httpConfig.
 */
package tech.pritafen.eitri.android.internal

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.DownloadInput

class HttpDownloadLambda(
    private val httpService: HttpService,
    private val input: DownloadInput,
    private val target: File
) {
    suspend operator fun invoke(response: HttpResponse) {
        // The channel is obtained before the error check, and the bytes are read only after it.
        val channel: ByteReadChannel = response.body()
        httpService.checkHttpErrors(input.httpConfig, response, false)
        while (!channel.isClosedForRead) {
            val packet =
                channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())
            while (!packet.endOfInput) {
                // appendBytes keeps whatever the target already holds, so the caller needs to
                // supply an empty file.
                target.appendBytes(
                    packet.readBytes()
                )
            }
        }
    }
}
