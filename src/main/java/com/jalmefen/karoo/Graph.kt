/*
 * Creates and holds the app's parts for the activity and the extension: one graph per application,
 * so both starts share the store, the tokens, the queue and the tracker.
 */
package com.jalmefen.karoo

import android.content.Context
import com.jalmefen.karoo.core.JalmeFenClient
import com.jalmefen.karoo.core.ReportQueue
import com.jalmefen.karoo.core.RideTracker
import com.jalmefen.karoo.core.TokenStore
import io.hammerhead.karooext.KarooSystemService
import java.util.UUID
import java.util.WeakHashMap

class Graph private constructor(private val app: Context) {
    private val store = PrefsStore(app)

    val tokens = TokenStore(store, KeystoreTokenCipher())
    val queue = ReportQueue(store, System::currentTimeMillis)

    /** The Karoo serial, or null; JalmeFenExtension sets it once the Karoo system is at hand. */
    var serialProvider: () -> String? = { null }

    val tracker = RideTracker(store, System::currentTimeMillis, { UUID.randomUUID().toString() }, tokens::isLinked) {
        serialProvider()
    }

    /** One client per Karoo system service, so that its flush lock keeps flushes one at a time. */
    private val clients = WeakHashMap<KarooSystemService, JalmeFenClient>()

    /** An unlink also drops the ride in progress. */
    fun client(karooSystem: KarooSystemService): JalmeFenClient = synchronized(clients) {
        clients.getOrPut(karooSystem) {
            JalmeFenClient(apiUrl(), PreferKarooTransport(karooSystem), tokens, queue, onUnlinked = tracker::reset)
        }
    }

    companion object {
        private var instance: Graph? = null

        fun get(context: Context): Graph = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.app === app } ?: Graph(app).also { instance = it }
        }

        /** `jalmefen.api_url` points a run at a backend on this machine. */
        private fun apiUrl(): String = System.getProperty("jalmefen.api_url") ?: BuildConfig.API_URL
    }
}
