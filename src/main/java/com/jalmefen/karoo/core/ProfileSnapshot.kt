/*
 * Serializable profile record whose default activity type may be absent.
 */
package com.jalmefen.karoo.core

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSnapshot(
    val id: String,
    val name: String,
    val defaultActivityType: String?,
)
