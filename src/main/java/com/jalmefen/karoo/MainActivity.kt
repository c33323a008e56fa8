/*
 * Lets the user link this device with a pairing code or unlink it, and keeps the screen in step
 * with the stored link state. onCreate wires the views and the Karoo system service, paints once
 * from local state only, and repaints with a server check once the service connects. onLink sends
 * the pairing request on a main-thread coroutine, reuses a retry id while the same normalized code
 * is resubmitted, then shows the result and repaints. onDestroy cancels the coroutine scope and
 * disconnects the service.
 */
package com.jalmefen.karoo

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jalmefen.karoo.core.PairResult
import com.jalmefen.karoo.core.PairingCode
import io.hammerhead.karooext.KarooSystemService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Landing screen. The admin enters the short pairing code to link this device, and can unlink it
 * again.
 */
class MainActivity : Activity() {

    /**
     * SupervisorJob stops one failed launch from cancelling the other coroutines, and
     * Dispatchers.Main lets those coroutines update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var graph: Graph
    private lateinit var karooSystem: KarooSystemService

    private lateinit var status: TextView
    private lateinit var message: TextView
    private lateinit var code: EditText
    private lateinit var link: Button
    private lateinit var unlink: Button

    /** The normalized code paired with its retry id, reused when the same code is submitted again. */
    private var pairAttempt: Pair<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        graph = Graph.get(this)
        karooSystem = KarooSystemService(this)
        // The callback gets whether the connection succeeded, and the server is asked about the
        // link only when it did.
        karooSystem.connect { if (it) refresh(checkServer = true) }

        status = findViewById(R.id.status)
        message = findViewById(R.id.message)
        code = findViewById(R.id.code)
        link = findViewById(R.id.link)
        unlink = findViewById(R.id.unlink)

        // Show the code in uppercase as the admin types.
        code.filters = arrayOf(InputFilter.AllCaps())
        // Reformat the code while typing, telling the formatter whether the edit was a deletion.
        code.addTextChangedListener(object : TextWatcher {
            // Set in beforeTextChanged when the edit removes more than it inserts; for example, a
            // single backspace gives count 1 and after 0, so deleting is true.
            private var deleting = false
            // Re-entry guard, because s.replace below fires this same watcher again.
            private var editing = false
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                deleting = after < count
            }
            override fun afterTextChanged(s: Editable) {
                // The nested call caused by s.replace returns here, so formatting never recurses.
                if (editing) return
                val formatted = PairingCode.formatTyping(s.toString(), deleting)
                // Replacing only when the text changed keeps each callback from starting yet
                // another edit.
                if (formatted != s.toString()) {
                    editing = true
                    s.replace(0, s.length, formatted)
                    editing = false
                }
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        code.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard action follows the button's enabled state, so it cannot send a
                // second request while one is still running.
                if (link.isEnabled) onLink()
                true
            } else false
        }

        link.setOnClickListener { onLink() }
        unlink.setOnClickListener {
            // Unlinking is done locally, so the repaint skips the server check.
            graph.client(karooSystem).unlink()
            message.text = getString(R.string.unlinked_message)
            refresh(checkServer = false)
        }

        // The first paint uses only local tokens, because the service may not be connected yet.
        refresh(checkServer = false)
    }

    override fun onDestroy() {
        // Cancelling stops any pending pair or status coroutine from touching views after the
        // activity is gone.
        scope.cancel()
        karooSystem.disconnect()
        super.onDestroy()
    }

    private fun onLink() {
        // The text is captured now so the coroutine sends what was submitted, even if the field
        // changes later.
        val typed = code.text.toString()
        // Stays disabled until a result of any kind arrives, and is then re-enabled below.
        link.isEnabled = false
        message.text = getString(R.string.linking)

        scope.launch {
            // Report the serial only when the system actually knows it.
            val serial = karooSystem.serial.takeIf { it != "unknown" }
            val model = karooSystem.hardwareType?.name

            // Replay the retry id only when the SAME code is resubmitted, so a mistype followed by
            // a correction is never redeemed under a stale id; a new code gets a fresh one.
            val normalized = PairingCode.normalize(typed)
            // If the same normalized code is sent again after a failure, the stored id is reused.
            // A different code, or a code that normalizes to null, never matches and gets a fresh
            // UUID.
            val retryId = pairAttempt?.takeIf { it.first == normalized }?.second
                ?: UUID.randomUUID().toString()
            // When normalization gives null, the attempt is cleared, so nothing is replayed next
            // time.
            pairAttempt = normalized?.let { it to retryId }

            val result = graph.client(karooSystem)
                .pair(typed, serial, model, hardwareLabel(model), BuildConfig.VERSION_NAME, retryId)
            val linked = result is PairResult.Linked
            // Success and an invalid code end the attempt. RateLimited and Failed keep it, so
            // resending the same code replays its id.
            if (linked || result == PairResult.InvalidCode) pairAttempt = null
            message.text = when (result) {
                is PairResult.Linked -> getString(R.string.linked_message)
                PairResult.InvalidCode -> getString(R.string.invalid_code)
                PairResult.RateLimited -> getString(R.string.rate_limited)
                is PairResult.Failed -> getString(R.string.link_failed)
            }
            // The field is cleared only on success, so a failed code stays in place to be
            // corrected.
            if (linked) code.setText("")
            link.isEnabled = true
            refresh(checkServer = false)
        }
    }

    /** Human-readable model name for the hardware type. */
    private fun hardwareLabel(model: String?): String = when (model) {
        "K2" -> "Karoo 2"
        "KAROO" -> "Karoo"
        else -> "Karoo"
    }

    /** Paints the current state and shows exactly one of link / unlink. */
    private fun refresh(checkServer: Boolean) {
        // Local token state alone decides what is shown here.
        val linked = graph.tokens.isLinked()
        status.text = if (linked) {
            // The linked status includes the current size of the graph's queue.
            getString(R.string.status_linked, graph.queue.size)
        } else {
            getString(R.string.status_not_linked)
        }
        // The code field and link button show only when not linked, and unlink shows only when
        // linked.
        code.visibility = if (linked) View.GONE else View.VISIBLE
        link.visibility = if (linked) View.GONE else View.VISIBLE
        unlink.visibility = if (linked) View.VISIBLE else View.GONE

        // If the server reports this device as no longer linked, say so and repaint.
        if (linked && checkServer) {
            scope.launch {
                val client = graph.client(karooSystem)
                // Only a false answer changes anything; any other answer leaves the screen as it
                // is.
                if (client.status() == false) {
                    message.text = getString(R.string.unlinked_in_app)
                    // Passing false means this repaint does not start another server check.
                    refresh(checkServer = false)
                }
            }
        }
    }
}
