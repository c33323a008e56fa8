/*
 * Keeps pending ride reports as one JSON list under a single store key, with an injected clock.
 * Every call reads the whole list through all(), changes it, and writes it all back, so the store
 * is the only shared state. all() drops expired and excess entries and saves the shorter list.
 */
package com.jalmefen.karoo.core

import kotlinx.serialization.builtins.ListSerializer

/**
 * The offline report queue, persisted as a single JSON blob under one KeyValueStore key.
 */
class ReportQueue(
    private val store: KeyValueStore,
    private val clock: () -> Long,
) {
    fun all(): List<QueuedReport> {
        // A missing key or an undecodable blob both read as empty.
        val raw = store.getString(KEY) ?: return emptyList()
        val decoded =
            runCatching { json.decodeFromString(ListSerializer(QueuedReport.serializer()), raw) }.getOrElse {
                emptyList()
            }
        val pruned = prune(decoded)
        // Saves only when pruning removed something.
        if (pruned.size != decoded.size) write(pruned)
        return pruned
    }

    val size: Int
        get() = all().size

    /** Idempotent on reportId: re-queuing the same report keeps one entry. */
    fun add(report: RideReport) {
        // Re-adding gives the report a fresh enqueue time and resets attempts and backoff to zero.
        val next = all().filterNot { it.report.reportId == report.reportId } + QueuedReport(report, clock())
        write(prune(next))
    }

    /** Entries whose backoff has elapsed, oldest first. */
    fun due(): List<QueuedReport> {
        val now = clock()
        return all().filter { it.nextAttemptAtMillis <= now }.sortedBy { it.enqueuedAtMillis }
    }

    fun remove(reportId: String) = write(all().filterNot { it.report.reportId == reportId })

    fun clear() = write(emptyList())

    /** Bump attempts and push the backoff forward after a retryable failure. */
    fun defer(reportId: String, retryAfterMillis: Long? = null) {
        val now = clock()
        write(
            all().map { queued ->
                if (queued.report.reportId != reportId) {
                    queued
                } else {
                    // With attempts 2 and retryAfterMillis 300000, the base backoff is 30000 shl 2
                    // = 120000, so the larger 300000 is used.
                    val backoff = maxOf(backoffMillis(queued.attempts), retryAfterMillis ?: 0L)
                    queued.copy(attempts = queued.attempts + 1, nextAttemptAtMillis = now + backoff)
                }
            }
        )
    }

    private fun prune(list: List<QueuedReport>): List<QueuedReport> {
        val now = clock()
        return list
            .filter { now - it.enqueuedAtMillis <= MAX_AGE_MILLIS }
            .sortedBy { it.enqueuedAtMillis }
            .takeLast(MAX_ENTRIES)
    }

    private fun write(list: List<QueuedReport>) {
        store.putString(
            KEY,
            if (list.isEmpty()) null else json.encodeToString(ListSerializer(QueuedReport.serializer()), list),
        )
    }

    companion object {
        /** Entries older than this are dropped unsent. */
        const val MAX_AGE_MILLIS: Long = 30L * 24 * 60 * 60 * 1000

        const val MAX_ENTRIES = 50

        /** 30 s doubling to a 6 h ceiling. */
        const val BASE_BACKOFF_MILLIS: Long = 30_000

        const val MAX_BACKOFF_MILLIS: Long = 6L * 60 * 60 * 1000

        private const val KEY = "report_queue"

        fun backoffMillis(attempts: Int): Long =
            minOf(BASE_BACKOFF_MILLIS shl attempts.coerceIn(0, 20), MAX_BACKOFF_MILLIS)
    }
}
