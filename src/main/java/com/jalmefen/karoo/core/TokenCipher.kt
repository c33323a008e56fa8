/*
 * A contract for reversibly encrypting a string, where open returns null on failure.
 */
package com.jalmefen.karoo.core

/** Seals/opens a string so it can sit in plain storage. */
interface TokenCipher {
    fun seal(plain: String): String

    /** Decrypts a [seal]ed string, or null if it can't be opened. */
    fun open(sealed: String): String?
}
