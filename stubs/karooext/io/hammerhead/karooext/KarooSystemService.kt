/*
 * Stand-in for the Karoo system library (io.hammerhead.karooext), the device's SDK that no registry
 * here serves. It stands in for the device itself: [KarooDevice] is one process-wide device state
 * that a run sets. Each change reaches the connected consumers of its type, and the current value
 * reaches a consumer when its service connects. connect() answers on the main looper after the
 * caller returns, as a bound service does, or never while [KarooDevice.available] is false. A
 * MakeHttpRequest is really made, off the main thread.
 */
package io.hammerhead.karooext

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.MakeHttpRequest
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.RideState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The device that the services talk to. */
object KarooDevice {
    @Volatile var available = true
    @Volatile var serial: String? = null
    @Volatile var hardwareType: HardwareType? = null
    var rideState: RideState = RideState.Idle
        set(value) { field = value; publish(value) }
    var activeProfile: ActiveRideProfile? = null
        set(value) { field = value; value?.let(::publish) }

    /** How many HTTP requests the device has made for its services. */
    val httpRequests = AtomicInteger()

    internal val services = CopyOnWriteArrayList<KarooSystemService>()
    internal val main get() = Handler(Looper.getMainLooper())

    /** A fresh device: available, no serial, type or profile, idle, and no service connected. */
    fun reset() {
        services.clear()
        available = true
        serial = null
        hardwareType = null
        activeProfile = null
        rideState = RideState.Idle
        httpRequests.set(0)
    }

    private fun publish(event: KarooEvent) = services.forEach { it.deliver(event) }
}

class KarooSystemService(context: Context) {
    private class Consumer(val type: Class<*>, val onEvent: (KarooEvent) -> Unit)

    private val consumers = ConcurrentHashMap<String, Consumer>()

    @Volatile var connected = false
        private set

    val serial: String? get() = KarooDevice.serial
    val hardwareType: HardwareType? get() = KarooDevice.hardwareType

    fun connect(onConnection: (Boolean) -> Unit) {
        if (!KarooDevice.available) return
        KarooDevice.main.post {
            connected = true
            KarooDevice.services += this
            onConnection(true)
            KarooDevice.activeProfile?.let(::deliver)
            deliver(KarooDevice.rideState)
        }
    }

    fun disconnect() {
        connected = false
        KarooDevice.services -= this
    }

    inline fun <reified T : KarooEvent> addConsumer(noinline onEvent: (T) -> Unit): String =
        register(T::class.java, onEvent)

    inline fun <reified T : KarooEvent> addConsumer(
        params: KarooEventParams,
        noinline onError: ((String) -> Unit)? = null,
        noinline onComplete: (() -> Unit)? = null,
        noinline onEvent: (T) -> Unit,
    ): String {
        val id = register(T::class.java, onEvent)
        request(id, params, onError, onComplete)
        return id
    }

    fun removeConsumer(consumerId: String) {
        consumers.remove(consumerId)
    }

    @PublishedApi
    internal fun <T : KarooEvent> register(type: Class<T>, onEvent: (T) -> Unit): String {
        val id = UUID.randomUUID().toString()
        @Suppress("UNCHECKED_CAST")
        consumers[id] = Consumer(type) { onEvent(it as T) }
        return id
    }

    internal fun deliver(event: KarooEvent) {
        KarooDevice.main.post {
            if (connected) consumers.values.filter { it.type.isInstance(event) }.forEach { it.onEvent(event) }
        }
    }

    @PublishedApi
    internal fun request(id: String, params: KarooEventParams, onError: ((String) -> Unit)?, onComplete: (() -> Unit)?) {
        val http = params as MakeHttpRequest
        KarooDevice.httpRequests.incrementAndGet()
        thread {
            val state = try {
                val conn = URL(http.url).openConnection() as HttpURLConnection
                conn.requestMethod = http.method
                http.headers.forEach(conn::setRequestProperty)
                http.body?.let { body -> conn.doOutput = true; conn.outputStream.use { it.write(body) } }
                val status = conn.responseCode
                val body = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
                val headers = conn.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
                HttpResponseState.Complete(status, headers, body, null)
            } catch (e: IOException) {
                HttpResponseState.Complete(0, emptyMap(), null, e.toString())
            }
            KarooDevice.main.post {
                consumers[id]?.onEvent?.invoke(OnHttpResponse(state))
                onComplete?.invoke()
            }
        }
    }
}
