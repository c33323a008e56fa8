package com.jalmefen.karoo

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jalmefen.karoo.core.ProfileSnapshot
import com.jalmefen.karoo.core.RideStateKind
import io.hammerhead.karooext.KarooDevice
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.RideProfile
import io.hammerhead.karooext.models.RideState
import java.net.URL
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.AndroidKeyStoreProvider
import stubs.Backend

/** Each job of the app, from its own starts, against the backend and Karoo stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val backend = Backend(listOf(CODE))
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val graph get() = Graph.get(app)

    @Before
    fun start() {
        KarooDevice.reset()
        AndroidKeyStoreProvider.register()
        System.setProperty("jalmefen.api_url", backend.start().url)
    }

    @After
    fun stop() = backend.stop()

    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Types [code] and taps Link, then waits for the result. */
    private fun MainActivity.submit(code: String) {
        findViewById<EditText>(R.id.code).setText(code)
        val link = findViewById<Button>(R.id.link)
        link.performClick()
        idleUntil("the pair result") { link.isEnabled }
    }

    private fun extension() = Robolectric.buildService(JalmeFenExtension::class.java).create()

    private fun ride() {
        KarooDevice.activeProfile = ActiveRideProfile(RideProfile("p1", "Road", "ROAD"))
        KarooDevice.rideState = RideState.Recording
        KarooDevice.rideState = RideState.Paused(auto = true)
        KarooDevice.rideState = RideState.Idle
    }

    @Test
    fun linksWithACodeFormattedWhileTypingAndStoresTheTokenSealed() {
        KarooDevice.available = false
        KarooDevice.serial = "KA-1"
        KarooDevice.hardwareType = HardwareType.K2
        val screen = screen()
        val field = screen.findViewById<EditText>(R.id.code)
        field.setText("abcdefg")
        assertEquals("ABCDE-FG", field.text.toString())
        field.setText("ABCDEFGHJK")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        idleUntil("linked") { graph.tokens.isLinked() }
        assertEquals(listOf("Rides waiting to send: 0", "This Karoo is now linked."),
            listOf(screen.text(R.id.status).substringAfter("Linked. "), screen.text(R.id.message)))
        assertEquals(listOf(false, false, true), listOf(R.id.code, R.id.link, R.id.unlink).map { screen.shown(it) })
        val pairing = backend.devices.values.single()
        assertEquals(listOf("ABCDE-FGHJK", "KA-1", "K2", "Karoo 2", "1.0.1"),
            listOf("code", "serial", "hardware", "label", "app_version").map { pairing[it]!!.jsonPrimitive.content })
        val sealed = app.getSharedPreferences("jalmefen_karoo", Context.MODE_PRIVATE).getString("device_token_sealed", null)
        assertNotEquals(graph.tokens.getToken(), sealed)
        assertEquals(0, KarooDevice.httpRequests.get())
    }

    @Test
    fun refusesBadCodesAndResendsTheSameCodeUnderItsRetryId() {
        val screen = screen()
        screen.submit("ABC")
        assertEquals("That pairing code is not valid.", screen.text(R.id.message))
        assertTrue(backend.answered.isEmpty())
        repeat(5) { screen.submit("ZZZZZ-ZZZZZ") }
        assertEquals("That pairing code is not valid.", screen.text(R.id.message))
        screen.submit(CODE)
        assertEquals("Too many attempts. Wait a moment and try again.", screen.text(R.id.message))
        screen.submit(CODE)
        backend.stop()
        screen.submit(CODE)
        assertEquals("Linking failed. Check the connection and try again.", screen.text(R.id.message))
        val ids = backend.answered.map { it!!["pair_request_id"]!!.jsonPrimitive.content }
        assertEquals(6, ids.toSet().size)
        assertEquals(ids[5], ids[6])
        assertEquals("Not linked", screen.text(R.id.status))
    }

    @Test
    fun unlinkForgetsTheTokenTheQueueAndTheRideInProgress() {
        val screen = screen()
        screen.submit(CODE)
        graph.tracker.onProfile(ProfileSnapshot("p1", "Road", null))
        graph.tracker.onRideState(RideStateKind.RECORDING)
        graph.queue.add(graph.tracker.onRideState(RideStateKind.IDLE)!!)
        graph.tracker.onRideState(RideStateKind.RECORDING)
        screen.findViewById<Button>(R.id.unlink).performClick()
        assertEquals(listOf("Not linked", "This Karoo is unlinked."), listOf(screen.text(R.id.status), screen.text(R.id.message)))
        assertEquals(listOf(true, true, false), listOf(R.id.code, R.id.link, R.id.unlink).map { screen.shown(it) })
        assertEquals(listOf(null, 0, null), listOf(graph.tokens.getToken(), graph.queue.size, graph.tracker.getCurrent()))
    }

    @Test
    fun aLinkedScreenUnlinksWhenTheServerNoLongerKnowsTheDevice() {
        screen().submit(CODE)
        backend.revoke(backend.devices.keys.single())
        val screen = screen()
        idleUntil("the server check") { screen.text(R.id.message) == "Your team unlinked this Karoo." }
        assertEquals("Not linked", screen.text(R.id.status))
        assertNull(graph.tokens.getToken())
    }

    @Test
    fun reportsAFinishedRideThroughTheKaroo() {
        KarooDevice.serial = "KA-1"
        screen().submit(CODE)
        extension()
        shadowOf(Looper.getMainLooper()).idle()
        ride()
        idleUntil("the report") { backend.reports.size == 1 && graph.queue.size == 0 }
        val report = backend.reports.values.single()
        assertEquals(listOf("p1", "Road", "ROAD", "KA-1"),
            listOf("profile_id", "profile_name", "default_activity_type", "serial").map { report[it]!!.jsonPrimitive.content })
        val iso = Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")
        assertTrue(listOf("ride_started_at", "ride_ended_at").all { iso.matches(report[it]!!.jsonPrimitive.content) })
        assertTrue(KarooDevice.httpRequests.get() > 0)
    }

    @Test
    fun aReportQueuedWhileTheBackendIsDownIsRetriedOnConnectAndOnNetwork() {
        screen().submit(CODE)
        val port = URL(backend.url).port
        backend.stop()
        var service = extension()
        shadowOf(Looper.getMainLooper()).idle()
        ride()
        idleUntil("a failed send") { graph.queue.all().singleOrNull()?.attempts == 1 }
        val queued = graph.queue.all().single()
        assertTrue(queued.nextAttemptAtMillis >= System.currentTimeMillis() + 25_000)
        // As if its backoff had passed: re-adding makes the report due again.
        graph.queue.add(queued.report)
        service.destroy()
        service = extension()
        idleUntil("a retry on connect") { graph.queue.all().single().attempts == 1 }
        graph.queue.add(queued.report)
        service.destroy()
        KarooDevice.available = false
        extension()
        backend.start(port)
        val karooRequests = KarooDevice.httpRequests.get()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idleUntil("the report") { backend.reports.size == 1 && graph.queue.size == 0 }
        assertEquals(karooRequests, KarooDevice.httpRequests.get())
    }

    @Test
    fun theTokenCipherOpensWhatItSealedAndNothingElse() {
        val cipher = KeystoreTokenCipher()
        val sealed = cipher.seal("token-1")
        assertEquals("token-1", cipher.open(sealed))
        val tampered = sealed.dropLast(2) + if (sealed.endsWith("AA")) "BA" else "AA"
        assertEquals(listOf(null, null, null), listOf(cipher.open(tampered), cipher.open("not sealed"), cipher.open("")))
    }

    private companion object { const val CODE = "ABCDE-FGHJK" }
}
