/*
 * Cleans pairing codes. normalize keeps letters and digits, uppercases them, and accepts only
 * exactly ten characters drawn from ALPHABET. formatTyping and display put a hyphen after the
 * fifth character.
 */
package com.jalmefen.karoo.core

object PairingCode {
    const val LENGTH = 10
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    fun normalize(input: String): String? {
        val normalized = input
            .filter { it.isLetterOrDigit() }
            .uppercase()
        if (normalized.length != LENGTH) return null
        return if (normalized.all { it in ALPHABET }) normalized else null
    }

    fun formatTyping(input: String, deleting: Boolean = false): String {
        val normalized = input.filter { it.isLetterOrDigit() }.uppercase().take(LENGTH)
        return when {
            normalized.length > 5 -> "${normalized.substring(0, 5)}-${normalized.substring(5)}"
            // While deleting, the hyphen is kept only if the input still ends with one. For
            // example, a backspace from "ABCDE-" leaves "ABCDE" unchanged, so the hyphen can be
            // removed.
            normalized.length == 5 && (!deleting || input.endsWith("-")) -> "$normalized-"
            else -> normalized
        }
    }

    fun display(code: String): String =
        if (code.length == LENGTH) "${code.substring(0, 5)}-${code.substring(5)}" else code
}
