/*
 * Pairs a device with the server using a pairing code, keeps the returned bearer token in the
 * TokenStore, checks whether the link still holds, and uploads queued reports. Every request is a
 * JSON POST to the same url through the HttpTransport. status and flush return early without a
 * token, so pair has to succeed before either can send anything. An unauthorized reply, or
 * linked=false from status, goes through unlink, which clears the token and the queue and then
 * calls onUnlinked.
 */
package com.jalmefen.karoo.core

import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * onUnlinked is called directly inside unlink, so when flush triggers it, it runs while the flush
 * lock is held.
 */
class JalmeFenClient(
    private val url: String,
    private val transport: HttpTransport,
    private val tokens: TokenStore,
    private val queue: ReportQueue,
    private val onUnlinked: () -> Unit = {},
) {
    suspend fun pair(
        code: String,
        serial: String?,
        hardware: String?,
        label: String?,
        appVersion: String,
        requestId: String = UUID.randomUUID().toString(),
    ): PairResult {
        // A code that does not normalize is rejected here, so it never reaches the network.
        val normalized = PairingCode.normalize(code) ?: return PairResult.InvalidCode
        val body = buildJsonObject {
            put("action", "pair")
            put("code", PairingCode.display(normalized))
            put("pair_request_id", requestId)
            serial?.let { put("serial", it) }
            hardware?.let { put("hardware", it) }
            label?.let { put("label", it) }
            put("app_version", appVersion)
        }.toString()

        // Up to two more attempts while the transport itself fails.
        var result = transport.postJson(url, JSON_HEADERS, body)
        var attempts = 1
        // A status of zero or less means no HTTP reply arrived. Since attempts starts at 1, at
        // most three posts are made in total. Any real HTTP status, even 500, ends the retries at
        // once.
        while (result.status <= 0 && attempts < 3) {
            result = transport.postJson(url, JSON_HEADERS, body)
            attempts++
        }

        // This is null when the body is missing or is not a JSON object. In that case a 2xx reply
        // finds no token and becomes Failed.
        val json = parseObject(result.body)
        return when {
            result.status in 200..299 -> {
                val token = json?.get("token")?.jsonPrimitive?.contentOrNull
                // A 2xx reply without a non-blank token leaves the stored token untouched and
                // reports Failed with that status.
                if (token.isNullOrBlank()) PairResult.Failed(result.status) else {
                    tokens.setToken(token)
                    // device_id may be absent, so Linked can carry null.
                    PairResult.Linked(json?.get("device_id")?.jsonPrimitive?.contentOrNull)
                }
            }
            result.status == 429 -> PairResult.RateLimited
            // A 400 with any other error value falls through to Failed(400).
            result.status == 400 &&
                json?.get("error")?.jsonPrimitive?.contentOrNull == "invalid_code" ->
                PairResult.InvalidCode
            else -> PairResult.Failed(result.status)
        }
    }

    /**
     * Asks the server whether this device is still linked.
     * Returns false without a token or when the server reports it unlinked,
     * null when the server gives no usable answer.
     */
    suspend fun status(): Boolean? {
        val token = tokens.getToken() ?: return false
        val body = buildJsonObject { put("action", "status") }.toString()
        val result = transport.postJson(url, authHeaders(token), body)
        // A bare 401 without the unauthorized error body does not unlink; it falls through to the
        // null return below.
        if (isServerUnauthorized(result)) {
            unlink()
            return false
        }
        if (result.status !in 200..299) return null
        // If linked is missing or not a boolean, null is returned and the device stays linked.
        val linked = parseObject(result.body)?.get("linked")?.jsonPrimitive?.booleanOrNull
        if (linked == false) unlink()
        return linked
    }

    /** Forget the token and the queued reports, then notify the listener. */
    fun unlink() {
        tokens.setToken(null)
        queue.clear()
        onUnlinked()
    }

    /** Upload due reports; stops when the token is gone or the server asks to back off. */
    suspend fun flush(): FlushSummary = flushLock.withLock {
        var sent = 0
        var dropped = 0

        // The due list is taken once, when the loop starts.
        queue.due().forEach { pending ->
            val auth = tokens.getToken()
                ?: return FlushSummary(sent, dropped, false, queue.size)
            val result = transport.postJson(
                url,
                authHeaders(auth),
                pending.report.toRequestJson().toString(),
            )
            val outcome = classifyReportResponse(result)
            when (outcome) {
                ReportOutcome.Remove -> {
                    queue.remove(pending.report.reportId)
                    sent++
                }
                ReportOutcome.Drop -> {
                    queue.remove(pending.report.reportId)
                    dropped++
                }
                ReportOutcome.Unlink -> {
                    unlink()
                    // The remaining count is zero because unlink has just emptied the queue.
                    return FlushSummary(sent, dropped, true, 0)
                }
                is ReportOutcome.Retry -> {
                    queue.defer(pending.report.reportId, outcome.retryAfterMillis)
                    // Other retryable statuses, such as 500, only defer this report and the loop
                    // goes on. A transport failure or a 429 stops the rest of the batch.
                    if (result.status <= 0 || result.status == 429) {
                        return FlushSummary(sent, dropped, false, queue.size)
                    }
                }
            }
        }
        return FlushSummary(sent, dropped, false, queue.size)
    }

    private fun authHeaders(token: String) = JSON_HEADERS + ("Authorization" to "Bearer $token")

    // A parse error or a non-object body gives null instead of throwing.
    private fun parseObject(body: String?): JsonObject? = runCatching {
        body?.let { json.parseToJsonElement(it).jsonObject }
    }.getOrNull()

    companion object {
        val JSON_HEADERS = mapOf("Content-Type" to "application/json")
    }

    // Makes flush calls run one at a time, so their loops never overlap.
    private val flushLock = Mutex()
}

/*
 * Top-level helpers that read an HttpResult for the client: they detect a server unauthorized
 * reply, map an upload response to a queue outcome, and turn a Retry-After header into
 * milliseconds.
 */

/**
 * Both status 401 and an error field of "unauthorized" are required. A missing or unparsable body
 * gives false.
 */
fun isServerUnauthorized(result: HttpResult): Boolean =
    result.status == 401 &&
        result.body?.let {
            runCatching {
                Json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.contentOrNull == "unauthorized"
            }.getOrNull()
        } == true

fun classifyReportResponse(result: HttpResult): ReportOutcome = when {
    result.status in 200..299 -> ReportOutcome.Remove
    isServerUnauthorized(result) -> ReportOutcome.Unlink
    // These statuses drop the report rather than retry it.
    result.status == 400 || result.status == 413 || result.status == 422 -> ReportOutcome.Drop
    result.status == 429 -> ReportOutcome.Retry(parseRetryAfterMillis(result.header("Retry-After")))
    else -> ReportOutcome.Retry(null)
}

fun parseRetryAfterMillis(value: String?): Long? {
    val seconds = value?.trim()?.toLongOrNull() ?: return null
    // For example, "90" gives 90000. "100000" is capped to 86400 seconds, giving 86400000. A
    // negative or non-numeric value gives null.
    return if (seconds < 0) null else seconds.coerceAtMost(24 * 60 * 60) * 1000
}
