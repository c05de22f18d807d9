/*
 * Exception carrying an HTTP error response; request headers stay mutable after construction.
 */
package tech.pritafen.eitri.android.service.model

class HttpError(
    val response: HttpErrorResponse,
    var request: HttpErrorRequest = HttpErrorRequest(),
) : Exception()
