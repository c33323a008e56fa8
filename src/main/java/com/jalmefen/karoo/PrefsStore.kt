/*
 * Stores string values in a private SharedPreferences file, so they persist across app restarts.
 */
package com.jalmefen.karoo

import android.content.Context
import android.content.SharedPreferences
import com.jalmefen.karoo.core.KeyValueStore

/** SharedPreferences backed key-value store. */
class PrefsStore(context: Context) : KeyValueStore {

    /**
     * Using the application context means the store never holds on to an activity.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("jalmefen_karoo", Context.MODE_PRIVATE)

    /**
     * A missing key returns null.
     */
    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        // A null value removes the key; the change is written synchronously.
        prefs.edit().apply {
            if (value == null) remove(key) else putString(key, value)
        }.commit()
    }
}
