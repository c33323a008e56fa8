/*
 * What one flush did: reports sent and dropped, whether it unlinked, and how many still wait.
 */
package com.jalmefen.karoo.core

data class FlushSummary(
    val sent: Int,
    val dropped: Int,
    val unlinked: Boolean,
    val waiting: Int,
)
