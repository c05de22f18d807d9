/*
 * Downloads a URL into a file with the service's shared Ktor client.
 */
package tech.pritafen.eitri.android.internal

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import java.io.File
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.DownloadInput
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpMethod

suspend fun HttpService.downloadFile(download: DownloadInput, file: File) {
    val reference = this
    val client = this.httpClient
    val request = HttpRequestBuilder()
    request.url(download.url)
    // Headers and settings come from prepareRequest with a GET call built from the download's URL
    // and HTTP config.
    prepareRequest(
        request,
        HttpMethod.GET,
        HttpCallParams(download.url, httpConfig = download.httpConfig)
    )
    // Set after prepareRequest, so the request goes out as GET whatever method that call leaves on
    // it.
    request.method = io.ktor.http.HttpMethod.Get
    // The four-argument overload gets the response inside Ktor's execute block, so the body can be
    // read while the response is still open.
    HttpStatement(request, client).execute { downloadFile(reference, download, file, it) }
}
