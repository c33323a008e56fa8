/*
 * Top-level helpers that read an HttpResult for the client: they detect a server unauthorized
 * reply, map an upload response to a queue outcome, and turn a Retry-After header into
 * milliseconds.
 */
@file:JvmName("JalmeFenClientKt")

package com.jalmefen.karoo.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
