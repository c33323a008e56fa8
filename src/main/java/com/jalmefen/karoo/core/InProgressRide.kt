/*
 * Serializable ride in progress: when it started, and its profile once one is known.
 */
package com.jalmefen.karoo.core

import kotlinx.serialization.Serializable

@Serializable
data class InProgressRide(
    val startedAtMillis: Long,
    val profile: ProfileSnapshot? = null,
)
