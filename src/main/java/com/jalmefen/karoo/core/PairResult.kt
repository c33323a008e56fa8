/*
 * Closed set of pairing outcomes: Linked's device id may be null, and Failed carries a status.
 */
package com.jalmefen.karoo.core

sealed class PairResult {
    data class Linked(val deviceId: String?) : PairResult()
    data object InvalidCode : PairResult()
    data object RateLimited : PairResult()
    data class Failed(val status: Int) : PairResult()
}
