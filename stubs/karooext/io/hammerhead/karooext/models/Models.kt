/*
 * Stand-in for the Karoo system library's models (io.hammerhead.karooext), the device's SDK that no
 * registry here serves: only the events and parameters that this app uses, written from its calls.
 */
package io.hammerhead.karooext.models

/** Something the Karoo system sends to a consumer. */
sealed class KarooEvent

/** What a consumer asks the Karoo system to do or to send. */
sealed class KarooEventParams

sealed class RideState : KarooEvent() {
    data object Idle : RideState()
    data object Recording : RideState()
    data class Paused(val auto: Boolean) : RideState()
}

data class RideProfile(val id: String, val name: String, val defaultActivityType: String?)

data class ActiveRideProfile(val profile: RideProfile) : KarooEvent()

enum class HardwareType { K2, KAROO, UNKNOWN }

/** Asks the Karoo system to make an HTTP request; the reply comes as [OnHttpResponse]. */
class MakeHttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val waitForConnection: Boolean = true,
) : KarooEventParams()

data class OnHttpResponse(val state: HttpResponseState) : KarooEvent()

sealed class HttpResponseState {
    /** [statusCode] is 0, with an [error], when no reply came. */
    class Complete(
        val statusCode: Int,
        val headers: Map<String, String>,
        val body: ByteArray?,
        val error: String?,
    ) : HttpResponseState()
}
