package com.jalmefen.karoo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** An in-memory store, as PrefsStore behaves. */
class MapStore : KeyValueStore {
    private val map = HashMap<String, String>()
    override fun getString(key: String) = map[key]
    override fun putString(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }
}

class PairingCodeTest {
    @Test
    fun normalizesOnlyTenCharactersOfItsAlphabet() {
        assertEquals("ABCDEFGHJK", PairingCode.normalize(" abcde-fghjk "))
        assertNull(PairingCode.normalize("ABCDE-FGHJ"))
        assertNull(PairingCode.normalize("ABCDE-FGHJ1"))
    }

    @Test
    fun formatsWhileTypingAndABackspaceRemovesTheHyphen() {
        assertEquals("ABCDE-", PairingCode.formatTyping("abcde"))
        assertEquals("ABCDE-FGHJK", PairingCode.formatTyping("ABCDEFGHJKLM"))
        assertEquals("ABCDE", PairingCode.formatTyping("ABCDE", deleting = true))
    }
}

class ReportQueueTest {
    private var now = 1_000_000_000L
    private val queue = ReportQueue(MapStore()) { now }

    private fun report(id: String) = RideReport(id, "p1", "Road", null, "start", "end", null)

    @Test
    fun backoffDoublesToItsCapAndALongerRetryAfterTakesOver() {
        assertEquals(listOf(30_000L, 60_000L, 120_000L), (0..2).map(ReportQueue::backoffMillis))
        assertEquals(6L * 60 * 60 * 1000, ReportQueue.backoffMillis(30))
        queue.add(report("a"))
        queue.defer("a")
        now += 29_999
        assertTrue(queue.due().isEmpty())
        now += 1
        assertEquals(1, queue.due().size)
        queue.defer("a", retryAfterMillis = 300_000)
        now += 299_999
        assertTrue(queue.due().isEmpty())
        now += 1
        assertEquals(listOf(2), queue.due().map { it.attempts })
    }

    @Test
    fun dropsEntriesOlderThanThirtyDaysAndBeyondFifty() {
        queue.add(report("old"))
        now += ReportQueue.MAX_AGE_MILLIS + 1
        (1..51).forEach {
            now++
            queue.add(report("r$it"))
        }
        assertEquals((2..51).map { "r$it" }, queue.all().map { it.report.reportId })
    }

    @Test
    fun reAddingAReportKeepsOneFreshEntry() {
        queue.add(report("a"))
        queue.defer("a")
        now += 5
        queue.add(report("a"))
        assertEquals(listOf(QueuedReport(report("a"), now)), queue.all())
    }
}

class ReportResponseTest {
    @Test
    fun classifiesEachReply() {
        assertEquals(ReportOutcome.Remove, classifyReportResponse(HttpResult(204, null)))
        assertEquals(ReportOutcome.Unlink, classifyReportResponse(HttpResult(401, """{"error":"unauthorized"}""")))
        assertEquals(ReportOutcome.Retry(null), classifyReportResponse(HttpResult(401, "")))
        assertEquals(List(3) { ReportOutcome.Drop }, listOf(400, 413, 422).map { classifyReportResponse(HttpResult(it, null)) })
        assertEquals(
            ReportOutcome.Retry(90_000),
            classifyReportResponse(HttpResult(429, null, mapOf("retry-after" to " 90"))),
        )
        assertEquals(ReportOutcome.Retry(null), classifyReportResponse(HttpResult(503, null)))
    }

    @Test
    fun retryAfterIsWholeSecondsCappedAtADay() {
        assertEquals(86_400_000L, parseRetryAfterMillis("100000"))
        assertNull(parseRetryAfterMillis("-1"))
        assertNull(parseRetryAfterMillis("Wed, 21 Oct 2026 07:28:00 GMT"))
    }
}

class RideTrackerTest {
    private var now = 0L
    private var linked = true
    private val tracker = RideTracker(MapStore(), { now }, { "r1" }, { linked }, { "KA-1" })
    private val road = ProfileSnapshot("p1", "Road", "ROAD")

    @Test
    fun reportsOneRideFromItsFirstRecordingToIdleUnderItsFirstProfile() {
        tracker.onRideState(RideStateKind.RECORDING)
        tracker.onProfile(road)
        now = 60_000
        tracker.onRideState(RideStateKind.PAUSED)
        tracker.onProfile(ProfileSnapshot("p2", "Gravel", null))
        tracker.onRideState(RideStateKind.RECORDING)
        now = 3_600_000
        assertEquals(
            RideReport("r1", "p1", "Road", "ROAD", "1970-01-01T00:00:00Z", "1970-01-01T01:00:00Z", "KA-1"),
            tracker.onRideState(RideStateKind.IDLE),
        )
        assertNull(tracker.onRideState(RideStateKind.IDLE))
    }

    @Test
    fun noRideWhileUnlinkedAndNoReportWithoutAProfile() {
        linked = false
        tracker.onRideState(RideStateKind.RECORDING)
        assertNull(tracker.getCurrent())
        linked = true
        tracker.onRideState(RideStateKind.RECORDING)
        assertNull(tracker.onRideState(RideStateKind.IDLE))
        assertNull(tracker.getCurrent())
    }

    @Test
    fun aRideLongerThanADayHasNoEndTime() {
        tracker.onProfile(road)
        tracker.onRideState(RideStateKind.RECORDING)
        now = RideTracker.MAX_RIDE_MILLIS
        tracker.onRideState(RideStateKind.PAUSED)
        assertEquals("1970-01-02T00:00:00Z", tracker.onRideState(RideStateKind.IDLE)?.rideEndedAt)
        tracker.onRideState(RideStateKind.RECORDING)
        now += RideTracker.MAX_RIDE_MILLIS + 1
        assertNull(tracker.onRideState(RideStateKind.IDLE)!!.rideEndedAt)
    }
}
