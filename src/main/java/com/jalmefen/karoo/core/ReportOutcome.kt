/*
 * A closed set of results for one report attempt: three plain cases and a retry that may carry a
 * minimum delay.
 */
package com.jalmefen.karoo.core

sealed class ReportOutcome {
    data object Remove : ReportOutcome()

    data object Unlink : ReportOutcome()

    data object Drop : ReportOutcome()

    /** Retry no sooner than [retryAfterMillis] when present. */
    data class Retry(val retryAfterMillis: Long?) : ReportOutcome()
}
