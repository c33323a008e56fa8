/*
 * The start: runs the app as the Karoo would, with Robolectric as the host. It starts the backend
 * stand-in with the pairing code given as -Dpairing.code, points the app at it, registers the
 * keystore stand-in, launches MainActivity, starts JalmeFenExtension and prints what the screen
 * shows. Its name keeps it out of the README's test command; the README's start command runs it.
 */
package com.jalmefen.karoo

import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class KarooHost {
    @Test
    fun run() {
        val code = checkNotNull(System.getProperty("pairing.code")) { "give a pairing code: -Dpairing.code=ABCDE-FGHJK" }
        val backend = Backend(listOf(code), verbose = true).start()
        System.setProperty("jalmefen.api_url", backend.url)
        AndroidKeyStoreProvider.register()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(JalmeFenExtension::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        println("backend stand-in at ${backend.url} with pairing code $code")
        println("status: ${screen.findViewById<TextView>(R.id.status).text}")
        println("message: ${screen.findViewById<TextView>(R.id.message).text}")
        backend.stop()
    }
}
