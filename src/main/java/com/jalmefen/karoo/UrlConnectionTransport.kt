/*
 * Posts JSON directly with HttpURLConnection, off the main thread, for when the Karoo system is
 * not connected.
 */
package com.jalmefen.karoo

import com.jalmefen.karoo.core.HttpResult
import com.jalmefen.karoo.core.HttpTransport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UrlConnectionTransport : HttpTransport {

    override suspend fun postJson(url: String, headers: Map<String, String>, body: String): HttpResult =
        withContext(Dispatchers.IO) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.connectTimeout = TIMEOUT_MILLIS
                    conn.readTimeout = TIMEOUT_MILLIS
                    conn.doOutput = true
                    headers.forEach(conn::setRequestProperty)
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    val status = conn.responseCode
                    // A non-2xx reply's body comes from the error stream.
                    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                    val headerValues = conn.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
                    HttpResult(status, stream?.bufferedReader()?.use { it.readText() }, headerValues)
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                HttpResult(0, null)
            }
        }

    private companion object { const val TIMEOUT_MILLIS = 15_000 }
}
