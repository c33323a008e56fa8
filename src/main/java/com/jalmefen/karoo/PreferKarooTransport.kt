/*
 * Sends each JSON POST through the Karoo system's HTTP transport while the service is connected,
 * and through a direct URL connection otherwise. Both transports are created once and reused.
 */
package com.jalmefen.karoo

import com.jalmefen.karoo.core.HttpResult
import com.jalmefen.karoo.core.HttpTransport
import io.hammerhead.karooext.KarooSystemService

/**
 * Routes a request over the Karoo system HTTP client when its service is connected, and falls
 * back to a direct connection otherwise.
 */
class PreferKarooTransport(private val karooSystem: KarooSystemService) : HttpTransport {

    private val karoo = KarooHttpTransport(karooSystem)
    private val direct = UrlConnectionTransport()

    override suspend fun postJson(url: String, headers: Map<String, String>, body: String): HttpResult =
        if (karooSystem.connected) {
            karoo.postJson(url, headers, body)
        } else {
            direct.postJson(url, headers, body)
        }
}
