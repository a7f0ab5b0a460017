package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the device-management backend (RetrofitClient's baseUrl), a server that commands
 * the TVs and can't be had here. It keeps its data in memory and answers each call of APIInterface
 * on that base URL from its input: auth/login checks the users it is started with, device stores
 * the TV, device/{userID}/{deviceID} lists the TVs stored under them with the TV admin's
 * credentials it is started with, and device/pollStatus records the poll.
 */
class BackendStub(
    private val users: List<User>,
    private val tvAdminUser: String,
    private val tvAdminPassword: String
) : StubServer("api/") {

    data class User(val identity: String, val password: String, val username: String, val userId: String)

    /** Each POST device, keyed as sent: school_id, name, deviceid, ip. */
    val devices = CopyOnWriteArrayList<Map<*, *>>()

    /** Each POST device/pollStatus: deviceid, ip when given, status, version. */
    val polls = CopyOnWriteArrayList<Map<*, *>>()

    override fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/").split("/")
        when {
            exchange.requestMethod == "POST" && path == listOf("auth", "login") -> login(exchange, body(exchange))
            exchange.requestMethod == "POST" && path == listOf("device") -> {
                val device = body(exchange)
                devices.removeIf { it["school_id"] == device["school_id"] && it["deviceid"] == device["deviceid"] }
                devices.add(device)
                reply(exchange, 200, mapOf("Status" to 1, "responseCode" to 200, "message" to "Device saved",
                    "data" to mapOf("deviceid" to device["deviceid"], "ip" to device["ip"])))
            }
            exchange.requestMethod == "POST" && path == listOf("device", "pollStatus") -> {
                polls.add(body(exchange))
                reply(exchange, 200, mapOf("status" to 1, "responseCode" to 200, "message" to "Status saved"))
            }
            exchange.requestMethod == "GET" && path.size == 3 && path[0] == "device" -> {
                val found = devices.filter { it["school_id"] == path[1] && it["deviceid"] == path[2] }.map {
                    mapOf("school_id" to it["school_id"], "deviceid" to it["deviceid"], "ip" to it["ip"],
                        "deviceName" to it["name"], "deviceUserName" to tvAdminUser, "devicePass" to tvAdminPassword)
                }
                reply(exchange, 200, mapOf("status" to 1, "responseCode" to 200, "message" to "Devices", "data" to found))
            }
            else -> reply(exchange, 404, mapOf("message" to "Not found"))
        }
    }

    private fun login(exchange: HttpExchange, request: Map<*, *>) {
        val user = users.find { it.identity == request["identity"] && it.password == request["password"] }
        if (user == null) {
            reply(exchange, 401, mapOf("status" to 0, "responseCode" to 401, "message" to "Wrong username or password"))
        } else {
            reply(exchange, 200, mapOf("status" to 1, "responseCode" to 200, "message" to "Logged in",
                "data" to mapOf("user" to mapOf("username" to user.username, "userId" to user.userId))))
        }
    }
}
