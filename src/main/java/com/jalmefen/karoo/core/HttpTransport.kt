/*
 * A contract for posting one JSON body and reading the reply.
 */
package com.jalmefen.karoo.core

/** Sends a JSON POST; a failure to get any HTTP reply comes back as a status of 0 or less. */
interface HttpTransport {
    suspend fun postJson(url: String, headers: Map<String, String>, body: String): HttpResult
}
