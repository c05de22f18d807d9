package tech.pritafen.eitri.android.service.model

/**
 * The HTTP methods a page can call, by the names pages send; ktorMethod is the method the HTTP
 * client sends.
 */
enum class HttpMethod(val ktorMethod: io.ktor.http.HttpMethod) {
    GET(io.ktor.http.HttpMethod.Get),
    POST(io.ktor.http.HttpMethod.Post),
    PUT(io.ktor.http.HttpMethod.Put),
    PATCH(io.ktor.http.HttpMethod.Patch),
    DELETE(io.ktor.http.HttpMethod.Delete),
    OPTIONS(io.ktor.http.HttpMethod.Options),
    HEAD(io.ktor.http.HttpMethod.Head),
}
