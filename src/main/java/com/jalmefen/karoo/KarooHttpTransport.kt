/*
 * Posts JSON through the Karoo system's HTTP client: one OnHttpResponse consumer per request,
 * removed once the reply arrives or the caller is cancelled.
 */
package com.jalmefen.karoo

import com.jalmefen.karoo.core.HttpResult
import com.jalmefen.karoo.core.HttpTransport
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.MakeHttpRequest
import io.hammerhead.karooext.models.OnHttpResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class KarooHttpTransport(private val karooSystem: KarooSystemService) : HttpTransport {

    override suspend fun postJson(url: String, headers: Map<String, String>, body: String): HttpResult =
        suspendCancellableCoroutine { cont ->
            lateinit var consumerId: String
            fun finish(result: HttpResult) {
                karooSystem.removeConsumer(consumerId)
                if (cont.isActive) cont.resume(result)
            }
            consumerId = karooSystem.addConsumer<OnHttpResponse>(
                MakeHttpRequest("POST", url, headers, body.toByteArray()),
                onError = { finish(HttpResult(0, null)) },
            ) { event ->
                val done = event.state as? HttpResponseState.Complete ?: return@addConsumer
                // An error, or a reply with no status, means no HTTP reply arrived: status 0.
                val status = if (done.error == null) done.statusCode else 0
                finish(HttpResult(status, done.body?.decodeToString(), done.headers))
            }
            cont.invokeOnCancellation { karooSystem.removeConsumer(consumerId) }
        }
}
