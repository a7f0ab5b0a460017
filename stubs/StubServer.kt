package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The plain HTTP server on loopback, on a free port, that each stand-in in stubs/ answers on:
 * JSON in and out through Gson.
 */
abstract class StubServer(path: String) : AutoCloseable {
    protected val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL to give RetrofitClient. */
    val url = "http://127.0.0.1:${server.address.port}/$path"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    protected abstract fun answer(exchange: HttpExchange)

    protected fun body(exchange: HttpExchange): Map<*, *> =
        gson.fromJson(exchange.requestBody.reader(), Map::class.java) ?: emptyMap<String, Any>()

    protected fun reply(exchange: HttpExchange, code: Int, json: Any) {
        val bytes = gson.toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
