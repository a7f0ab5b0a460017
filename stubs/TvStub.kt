package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the TV's web API (RetrofitClient's baseTVUrl, action.cgi), a device that can't be
 * had here. It keeps its state in memory: WEB_RequestSessionIDAPI opens a session and sets the
 * cookie SessionID; WEB_RequestCertificateAPI checks that session and the admin user and password
 * it is started with and answers the session's acCSRFToken; each command checks the session cookie
 * and that token and changes the TV's state. A bad session, password or token gets an HTTP error.
 */
class TvStub(private val adminUser: String, private val adminPassword: String) : StubServer("") {

    /** Session id to its acCSRFToken, once the certificate was asked for. */
    private val sessions = ConcurrentHashMap<String, String>()

    @Volatile
    var state = "On"
        private set

    override fun answer(exchange: HttpExchange) {
        val actionId = exchange.requestURI.query.orEmpty().split("&")
            .find { it.startsWith("ActionID=") }?.substringAfter("=")
        if (exchange.requestURI.path != "/action.cgi" || actionId == null) {
            return reply(exchange, 404, mapOf("success" to 0))
        }
        if (actionId == "WEB_RequestSessionIDAPI") {
            val sessionId = newId()
            sessions[sessionId] = ""
            exchange.responseHeaders.add("Set-Cookie", "SessionID=$sessionId; path=/")
            return reply(exchange, 200, mapOf("success" to 1))
        }
        val sessionId = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";")
            .map { it.trim() }.find { it.startsWith("SessionID=") }?.substringAfter("=")
        val token = sessionId?.let { sessions[it] } ?: return reply(exchange, 401, mapOf("success" to 0))
        val body = body(exchange)
        if (actionId == "WEB_RequestCertificateAPI") {
            if (body["user"] != adminUser || body["password"] != adminPassword) {
                return reply(exchange, 401, mapOf("success" to 0))
            }
            val newToken = newId()
            sessions[sessionId] = newToken
            return reply(exchange, 200, mapOf("success" to 1, "data" to gson.toJson(mapOf("acCSRFToken" to newToken))))
        }
        val newState = COMMANDS[actionId] ?: return reply(exchange, 400, mapOf("success" to 0))
        if (token.isEmpty() || body["acCSRFToken"] != token) return reply(exchange, 403, mapOf("success" to 0))
        state = newState
        reply(exchange, 200, mapOf("success" to 1, "state" to state))
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private companion object {
        val COMMANDS = mapOf(
            "WEB_RequestRebootAPI" to "Rebooting",
            "WEB_StartTermSleepAPI" to "Sleeping",
            "WEB_SystemWakeUpAPI" to "On",
            "WEB_RequestPowerDownAPI" to "Off",
            "WEB_SwitchPageForPcCam" to "PC camera"
        )
    }
}
