/*
 * A contract for a persistent string store, where a null value removes the key.
 */
package com.jalmefen.karoo.core

/** String key-value storage that the token store, the queue and the tracker persist through. */
interface KeyValueStore {
    fun getString(key: String): String?

    fun putString(key: String, value: String?)
}
