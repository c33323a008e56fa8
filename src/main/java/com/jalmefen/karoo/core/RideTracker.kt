/*
 * Tracks one ride at a time by saving its start time and profile under a single store key, and
 * builds a report only on the change to idle. Both event methods read the stored ride through
 * getCurrent and write it back through save. The latest profile seen is kept in memory, where it
 * seeds new rides and fills in a ride that started without a profile.
 */
package com.jalmefen.karoo.core

/**
 * Turns ride-state transitions plus active-profile events into a completed [RideReport] exactly when a
 * ride ends. The in-progress ride is persisted in [KeyValueStore] so it survives restarts.
 *
 * A profile switch mid-ride doesn't split the ride, and pause/resume collapses to one report.
 */
class RideTracker(
    private val store: KeyValueStore,
    private val clock: () -> Long,
    private val newId: () -> String,
    private val isLinked: () -> Boolean,
    private val serial: () -> String?,
) {
    /**
     * Held in memory only, so it is null after a restart until onProfile is called again.
     */
    private var latestProfile: ProfileSnapshot? = null

    /**
     * A stored value that fails to decode counts as no ride, so the next linked recording or
     * paused state overwrites it.
     */
    fun getCurrent(): InProgressRide? =
        store.getString(KEY)?.let { runCatching { json.decodeFromString(InProgressRide.serializer(), it) }.getOrNull() }

    /** Active profile changed: stamp it on the current in-progress ride if it has no profile yet
     *  and remember the latest for a ride that starts after this event. */
    fun onProfile(profile: ProfileSnapshot) {
        latestProfile = profile
        val cur = getCurrent() ?: return
        // A profile already on the ride is kept, so switching profiles mid-ride never changes who
        // the ride is attributed to.
        if (cur.profile == null) save(cur.copy(profile = profile))
    }

    /** Ride-state transition → the [RideReport] to enqueue when a ride completes, else null. */
    fun onRideState(state: RideStateKind): RideReport? { return when (state) {
        RideStateKind.RECORDING, RideStateKind.PAUSED -> {
            // First recording/paused state of a not-yet-started ride (and linked): anchor the start time
            // and the profile snapshot. Further pauses and resumes keep the same ride.
            if (getCurrent() == null && isLinked()) {
                // When unlinked, nothing is saved, and the ride starts at the next recording or
                // paused state seen while linked.
                save(InProgressRide(startedAtMillis = clock(), profile = latestProfile))
            }
            null // mid-ride: no report yet
        }
        RideStateKind.IDLE -> {
            val ride = getCurrent() ?: return null   // idle with no in-progress ride → nothing
            // The ride is cleared before the checks below, so a ride that yields no report is
            // dropped rather than retried.
            save(null)                               // the ride ended (finalize-and-reset)
            val profile = ride.profile ?: latestProfile ?: return null // no profile → no report
            if (!isLinked()) return null             // not linked → no report
            val now = clock()
            // Example: a ride started at 0 that ends at 86,400,000 equals the cap and keeps its
            // end time, while one ending at 86,400,001 gets a null end time.
            val duration = now - ride.startedAtMillis
            RideReport(
                reportId = newId(),
                profileId = profile.id,
                profileName = profile.name,
                // The profile's default activity type, recorded raw.
                defaultActivityType = profile.defaultActivityType,
                rideStartedAt = Iso.format(ride.startedAtMillis),
                // Duration is wall-clock end−start: no pause credit. Past the cap (or negative) the ride
                // carries no end time.
                rideEndedAt = if (duration in 0..MAX_RIDE_MILLIS) Iso.format(now) else null,
                serial = serial()?.takeIf { it.isNotBlank() }, // only-when-present
            )
        }
    } }

    fun reset() = save(null)

    private fun save(ride: InProgressRide?) =
        store.putString(KEY, ride?.let { json.encodeToString(InProgressRide.serializer(), it) })

    companion object {
        private const val KEY = "ride_in_progress"

        // Longest ride, in ms, that still reports an end time.
        const val MAX_RIDE_MILLIS = 24L * 60 * 60 * 1000
    }
}
