/*
 * The one Json format that the queue, the tracker and the client encode and decode with.
 */
package com.jalmefen.karoo.core

import kotlinx.serialization.json.Json

/** Unknown keys are skipped, so data stored by another version still decodes. */
val json = Json { ignoreUnknownKeys = true }
