package tech.pritafen.eitri.android

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** An HTTP server on the loopback address for the bridge's HTTP calls; each path has a handler. */
class LocalHttpServer(private val routes: Map<String, (HttpExchange) -> Unit>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        routes.forEach { (path, handler) -> createContext(path) { exchange -> exchange.use(handler) } }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        fun HttpExchange.reply(status: Int, body: String, contentType: String = "application/json") {
            val bytes = body.toByteArray()
            responseHeaders.add("Content-Type", contentType)
            sendResponseHeaders(status, bytes.size.toLong())
            responseBody.write(bytes)
        }

        /** Answers with what the request carried: method, content type, a header and the body. */
        val echo: (HttpExchange) -> Unit = { exchange ->
            val body = String(exchange.requestBody.readBytes()).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
            exchange.reply(
                200,
                """{"method":"${exchange.requestMethod}","contentType":"${exchange.requestHeaders.getFirst("Content-Type")}","token":"${exchange.requestHeaders.getFirst("X-Token")}","body":"$body"}"""
            )
        }
    }
}
