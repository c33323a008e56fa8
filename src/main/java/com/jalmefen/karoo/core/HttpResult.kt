/*
 * One HTTP reply: its status, its body when there is one, and its headers.
 */
package com.jalmefen.karoo.core

/** A [status] of 0 or less means no HTTP reply arrived. */
data class HttpResult(
    val status: Int,
    val body: String?,
    val headers: Map<String, String> = emptyMap(),
) {
    /** The value of the header [name], matched whatever the case of its name. */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
