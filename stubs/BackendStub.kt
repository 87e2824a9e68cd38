// Stand-in for the backend server, which can't be had here: an HTTP server on 127.0.0.1 that answers
// the SDK's config, saved-instruments, consent and events calls from the accounts in stubs/accounts.json.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class BackendStub(dataFile: File = File("stubs/accounts.json")) {
    private val data = JSONObject(dataFile.readText())
    val config: JSONObject = data.getJSONObject("config")
    val accounts: List<JSONObject> = data.getJSONArray("accounts").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val events = CopyOnWriteArrayList<JSONObject>()

    /** The scheme of the consent links that this backend hands out. */
    @Volatile var linkScheme = "ppe"
    /** How long the saved-instruments endpoint takes before it answers. */
    @Volatile var delayMillis = 0L

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/config") { 200 to config }
        route("/instruments") { request ->
            Thread.sleep(delayMillis)
            account(request)?.takeIf { it.getString("mappingId") == request.optString("mappingId") }?.let { account ->
                if (account.getBoolean("linked")) 200 to JSONObject()
                    .put("type", "SAVED_INSTRUMENTS")
                    .put("instrumentList", account.getJSONArray("instruments"))
                    .putOpt("additionalData", account.optJSONObject("additionalData"))
                else 200 to JSONObject()
                    .put("type", "CONSENT_NOT_GRANTED")
                    .put("intentUrl", "$linkScheme://linkinstruments?mappingId=${account.getString("mappingId")}")
            }
        }
        route("/consent") { request ->
            accounts.find { it.getString("mappingId") == request.optString("mappingId") }?.let {
                it.put("linked", true)
                200 to JSONObject().put("linked", true)
            }
        }
        route("/events") { request ->
            events.add(request)
            200 to JSONObject().put("received", events.size)
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun account(token: String): JSONObject? = accounts.find { it.getString("token") == token }

    private fun account(request: JSONObject) = account(request.optString("token"))

    /** Answers each POST with the handler's code and JSON; a null answer refuses the request with 401. */
    private fun route(path: String, handler: (JSONObject) -> Pair<Int, Any>?) {
        server.createContext(path) { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })
            val (code, reply) = handler(request) ?: (401 to JSONObject().put("error", "request refused"))
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun stop() = server.stop(0)
}
