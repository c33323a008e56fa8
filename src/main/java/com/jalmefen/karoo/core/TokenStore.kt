/*
 * Keeps the device token encrypted under one key. Reads decrypt it and treat a blank or unopenable
 * value as absent, which also makes isLinked false.
 */
package com.jalmefen.karoo.core

/**
 * At-rest storage for the device token, sealed by a [TokenCipher] over [KeyValueStore]. The token is only
 * stored sealed; [getToken] opens it on demand.
 */
class TokenStore(
    private val store: KeyValueStore,
    private val cipher: TokenCipher,
) {
    /** The linked device token, or null if unlinked (or it can't be opened). */
    fun getToken(): String? = store.getString(KEY)?.takeIf { it.isNotBlank() }?.let(cipher::open)?.takeIf { it.isNotBlank() }

    /** Seals [value] at rest; a null value clears the token (unlink). */
    fun setToken(value: String?) {
        // Storing null removes the sealed value, so later reads return null.
        store.putString(KEY, value?.let(cipher::seal))
    }

    /** Whether a usable token is stored. */
    fun isLinked(): Boolean = getToken() != null

    private companion object {
        const val KEY = "device_token_sealed"
    }
}
