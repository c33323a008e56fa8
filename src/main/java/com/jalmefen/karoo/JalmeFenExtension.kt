package com.jalmefen.karoo

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Log

import com.jalmefen.karoo.core.ProfileSnapshot
import com.jalmefen.karoo.core.RideStateKind

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.RideState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Long-lived extension service. Responsibilities:
 *   - own the queue + API client for this session (via [Graph])
 *   - listen for profile + ride-state changes, feeding the tracker
 *   - when the tracker reports a finished ride, queue the report and flush
 *   - retry the whole queue opportunistically (on connect, on network regained)
 */
class JalmeFenExtension : KarooExtension("jalmefen", "1") {

    /**
     * SupervisorJob keeps one failed flush coroutine from cancelling the scope for later flushes;
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var graph: Graph
    private lateinit var karooSystem: KarooSystemService
    /**
     * Consumer IDs returned by addConsumer, kept so onDestroy can remove each subscription.
     */
    private val consumers = mutableListOf<String>()
    /**
     * Set only after registration succeeds, so onDestroy unregisters only a callback that was
     * actually registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        graph = Graph.get(this)
        karooSystem = KarooSystemService(this)
        // A serial reported as "unknown" is mapped to null, so it is treated the same as having no
        // serial at all.
        graph.serialProvider = {
            karooSystem.serial?.takeIf { it != "unknown" }
        }

        // Active profile — feed the tracker.
        consumers += karooSystem.addConsumer<ActiveRideProfile> { p ->
            val pr = p.profile
            graph.tracker.onProfile(ProfileSnapshot(pr.id, pr.name, pr.defaultActivityType))
        }

        // Ride state — queue any finished ride report and flush.
        consumers += karooSystem.addConsumer<RideState> { state ->
            val kind = when (state) {
                is RideState.Recording -> RideStateKind.RECORDING
                is RideState.Paused -> RideStateKind.PAUSED
                is RideState.Idle -> RideStateKind.IDLE
            }
            // The tracker returns a report only when this state change ends a ride; any other
            // state yields null and the consumer stops here.
            val report = graph.tracker.onRideState(kind) ?: return@addConsumer
            // The report is queued before flushing, so flush's empty-queue check sees it.
            graph.queue.add(report)
            flush("ride end")
        }

        // Each time the connection comes up, anything already queued is retried.
        karooSystem.connect { connected ->
            if (connected) flush("connected")
        }

        registerNetworkCallback()
    }

    override fun onDestroy() {
        // Subscriptions are dropped before disconnecting from the Karoo system.
        consumers.forEach(karooSystem::removeConsumer)
        consumers.clear()
        networkCallback?.let {
            // A failing unregister is swallowed so the rest of teardown still runs.
            runCatching {
                (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            }
        }
        karooSystem.disconnect()
        // Cancelling the scope stops any flush still in flight.
        scope.cancel()
        super.onDestroy()
    }

    private fun flush(reason: String) {
        // Both guards run on the caller's thread and skip launching when nothing can be sent: not
        // linked, or the queue is empty.
        if (!graph.tokens.isLinked()) return
        if (graph.queue.size == 0) return
        scope.launch {
            // A client is obtained from the graph for each flush.
            val client = graph.client(karooSystem)
            val summary = client.flush()
            Log.i(TAG,
                "flush ($reason): sent=${summary.sent} dropped=${summary.dropped} " +
                    "waiting=${summary.waiting} unlinked=${summary.unlinked}")
        }
    }

    private fun registerNetworkCallback() {
        // registerDefaultNetworkCallback needs API 24 (N), so older devices rely only on the
        // connect and ride-end flushes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable arrives on a ConnectivityManager thread, so this hops to the
                // main-thread scope before flush reads graph state.
                scope.launch { flush("network") }
            }
        }
        runCatching {
            cm.registerDefaultNetworkCallback(cb)
        }.onSuccess { networkCallback = cb }
    }

    private companion object { const val TAG = "JalmeFenKaroo" }
}
