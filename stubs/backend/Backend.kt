/*
 * Stand-in for the team's backend, which can't be had here: a small HTTP server that does the real
 * work of the three JSON POST actions that the app sends to its one URL.
 *   pair    {code, pair_request_id, serial, hardware, label, app_version}: a code given at start and
 *           not yet redeemed gets 200 {token, device_id} and is spent; the same pair_request_id
 *           again gets the same answer; an unknown or spent code 400 {"error":"invalid_code"}; after
 *           five bad codes, 429.
 *   status  (Bearer token): 200 {"linked": true}, or false once the device is revoked; an unknown
 *           token 401 {"error":"unauthorized"}.
 *   report  (Bearer token): 200 and the report kept once per report_id; an unknown or revoked token
 *           401 {"error":"unauthorized"}; no report_id, profile_id or ride_started_at: 400.
 * Runs on its own (`main`: port, then pairing codes) or in-process from a run, on a free port.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class Backend(codes: Collection<String>, private val verbose: Boolean = false) {
    private val unredeemed = codes.toMutableSet()
    private val pairAnswers = HashMap<String, JsonObject>()
    private val deviceByToken = HashMap<String, String>()
    private val revoked = HashSet<String>()
    private var badCodes = 0
    private var server: HttpServer? = null

    /** Each linked device's id, with the pair request that linked it. */
    val devices = LinkedHashMap<String, JsonObject>()

    /** Kept reports by report_id. */
    val reports = LinkedHashMap<String, JsonObject>()

    /** The body of each request answered, null where it is no JSON object. */
    val answered = mutableListOf<JsonObject?>()

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Serves on [port], 0 for a free one; after [stop] it may start again and keeps its state. */
    fun start(port: Int = 0): Backend = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use(::handle) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }

    /** In place of the admin's page: the device with [deviceId] is no longer linked. */
    @Synchronized
    fun revoke(deviceId: String) {
        revoked += deviceId
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject }.getOrNull()
        val action = body?.string("action")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = when {
            exchange.requestMethod != "POST" || body == null -> 400 to error("bad_request")
            action == "pair" -> pair(body, exchange)
            action == "status" -> deviceByToken[token]?.let { 200 to buildJsonObject { put("linked", it !in revoked) } }
                ?: (401 to error("unauthorized"))
            action == "report" -> report(body, deviceByToken[token])
            else -> 400 to error("unknown_action")
        }
        answered += body
        if (verbose) println("$action -> $status $reply")
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun pair(body: JsonObject, exchange: HttpExchange): Pair<Int, JsonObject> {
        val requestId = body.string("pair_request_id")
        pairAnswers[requestId]?.let { return 200 to it }
        if (badCodes >= MAX_BAD_CODES) {
            exchange.responseHeaders.add("Retry-After", "60")
            return 429 to error("rate_limited")
        }
        if (!unredeemed.remove(body.string("code"))) {
            badCodes++
            return 400 to error("invalid_code")
        }
        val deviceId = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        deviceByToken[token] = deviceId
        devices[deviceId] = body
        val answer = buildJsonObject {
            put("token", token)
            put("device_id", deviceId)
        }
        requestId?.let { pairAnswers[it] = answer }
        return 200 to answer
    }

    private fun report(body: JsonObject, deviceId: String?): Pair<Int, JsonObject> {
        if (deviceId == null || deviceId in revoked) return 401 to error("unauthorized")
        val reportId = body.string("report_id")
        if (reportId == null || body.string("profile_id") == null || body.string("ride_started_at") == null) {
            return 400 to error("invalid_report")
        }
        reports.putIfAbsent(reportId, body)
        return 200 to buildJsonObject { put("ok", true) }
    }

    private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

    private fun error(code: String) = buildJsonObject { put("error", code) }

    private companion object { const val MAX_BAD_CODES = 5 }
}

/** Runs the backend on its own: `port code...`, printing each request it answers. */
fun main(args: Array<String>) {
    val backend = Backend(args.drop(1), verbose = true).start(args.first().toInt())
    println("backend stand-in at ${backend.url} with codes ${args.drop(1)}")
}
