package com.jalmefen.karoo.core

import kotlinx.serialization.Serializable

/** A report held for retry. [attempts] and pacing drive the backoff; rides expire after [ReportQueue.MAX_AGE_MILLIS]. */
@Serializable
data class QueuedReport(
    val report: RideReport,
    val enqueuedAtMillis: Long,
    val attempts: Int = 0,
    val nextAttemptAtMillis: Long = 0,
)
