/*
 * Holds one finished ride's fields and renders them as a report request body. toRequestJson maps
 * each property to a snake_case key next to a fixed action value.
 */
package com.jalmefen.karoo.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One completed ride, as built by [RideTracker] and sent as a `report` request.
 *
 * - [reportId] a fresh id per report.
 * - [profileId] / [profileName] the profile the ride is attributed to.
 * - [defaultActivityType] the profile's default activity type, recorded raw; null when the profile has none.
 * - [rideStartedAt] / [rideEndedAt] ISO-8601 timestamps; ended is null when the ride's duration is out of range.
 * - [serial] the Karoo serial it came from when known, else null.
 */
@Serializable
data class RideReport(
    val reportId: String,
    val profileId: String,
    val profileName: String,
    val defaultActivityType: String?,
    val rideStartedAt: String,
    val rideEndedAt: String?,
    val serial: String?,
) {
    /** The request body for this report, with snake_case keys. */
    fun toRequestJson(): JsonObject = buildJsonObject {
        put("action", "report")
        put("report_id", reportId)
        put("profile_id", profileId)
        put("profile_name", profileName)
        // A null activity type, end time or serial is written as an explicit JSON null rather than
        // left out, so every key is always present in the body.
        put("default_activity_type", defaultActivityType)
        put("ride_started_at", rideStartedAt)
        put("ride_ended_at", rideEndedAt)
        put("serial", serial)
    }
}
