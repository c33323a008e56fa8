package com.jalmefen.karoo.core

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JalmeFenClientTest {
    /** Answers each post with the next scripted reply and keeps the bodies sent. */
    private class ScriptedTransport : HttpTransport {
        val replies = ArrayDeque<HttpResult>()
        val bodies = mutableListOf<String>()
        override suspend fun postJson(url: String, headers: Map<String, String>, body: String): HttpResult {
            bodies += body
            return replies.removeFirst()
        }
    }

    private val transport = ScriptedTransport()
    private val tokens = TokenStore(MapStore(), object : TokenCipher {
        override fun seal(plain: String) = "sealed:$plain"
        override fun open(sealed: String) = sealed.removePrefix("sealed:")
    })
    private val queue = ReportQueue(MapStore()) { 0L }
    private var unlinkedCalls = 0
    private val client = JalmeFenClient("http://backend/", transport, tokens, queue) { unlinkedCalls++ }

    private fun reply(vararg results: HttpResult) = transport.replies.addAll(results)
    private fun report(id: String) = RideReport(id, "p1", "Road", null, "start", "end", null)
    private fun pair(code: String = "abcde fghjk") = runBlocking { client.pair(code, "KA-1", "K2", "Karoo 2", "1.0.1", "retry-1") }

    @Test
    fun pairRetriesOnlyWhileNoReplyArrives() {
        reply(HttpResult(0, null), HttpResult(-1, null), HttpResult(0, null))
        assertEquals(PairResult.Failed(0), pair())
        reply(HttpResult(0, null), HttpResult(500, null))
        assertEquals(PairResult.Failed(500), pair())
        assertEquals(5, transport.bodies.size)
        val sent = kotlinx.serialization.json.Json.parseToJsonElement(transport.bodies[0]).jsonObject
        assertEquals("ABCDE-FGHJK", sent["code"]!!.jsonPrimitive.content)
        assertEquals("retry-1", sent["pair_request_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun pairTellsInvalidCodeFromOtherRefusalsAndNeedsAToken() {
        assertEquals(PairResult.InvalidCode, pair("ABCDE"))
        assertTrue(transport.bodies.isEmpty())
        reply(
            HttpResult(400, """{"error":"invalid_code"}"""),
            HttpResult(400, """{"error":"bad_request"}"""),
            HttpResult(429, null),
            HttpResult(200, """{"device_id":"d1"}"""),
            HttpResult(200, """{"token":"t1","device_id":"d1"}"""),
        )
        assertEquals(PairResult.InvalidCode, pair())
        assertEquals(PairResult.Failed(400), pair())
        assertEquals(PairResult.RateLimited, pair())
        assertEquals(PairResult.Failed(200), pair())
        assertNull(tokens.getToken())
        assertEquals(PairResult.Linked("d1"), pair())
        assertEquals("t1", tokens.getToken())
    }

    @Test
    fun statusUnlinksOnlyOnUnauthorizedOrLinkedFalse() = runBlocking {
        tokens.setToken("t1")
        queue.add(report("a"))
        reply(HttpResult(401, null), HttpResult(200, """{"linked":true}"""), HttpResult(200, """{"linked":false}"""))
        assertNull(client.status())
        assertEquals(true, client.status())
        assertEquals(false, client.status())
        assertEquals(listOf(null, 0, 1), listOf(tokens.getToken(), queue.size, unlinkedCalls))
        tokens.setToken("t2")
        reply(HttpResult(401, """{"error":"unauthorized"}"""))
        assertEquals(false, client.status())
        assertEquals(2, unlinkedCalls)
    }

    @Test
    fun flushStopsOnRateLimitOrNoReplyButGoesOnAfterServerErrors() = runBlocking {
        tokens.setToken("t1")
        listOf("a", "b", "c", "d").forEach { queue.add(report(it)) }
        reply(HttpResult(500, null), HttpResult(200, null), HttpResult(422, null), HttpResult(429, null))
        assertEquals(FlushSummary(1, 1, false, 2), client.flush())
        assertEquals(listOf("a", "d"), queue.all().map { it.report.reportId })
        queue.add(report("a"))
        queue.add(report("d"))
        reply(HttpResult(0, null))
        assertEquals(FlushSummary(0, 0, false, 2), client.flush())
        assertEquals(5, transport.bodies.size)
    }

    @Test
    fun flushUnlinksOnUnauthorized() = runBlocking {
        tokens.setToken("t1")
        listOf("a", "b").forEach { queue.add(report(it)) }
        reply(HttpResult(401, """{"error":"unauthorized"}"""))
        assertEquals(FlushSummary(0, 0, true, 0), client.flush())
        assertEquals(listOf(null, 0, 1), listOf(tokens.getToken(), queue.size, unlinkedCalls))
    }
}
