/*
 * Formats epoch milliseconds as an ISO-8601 UTC timestamp, such as 1970-01-01T00:00:00Z for 0.
 */
package com.jalmefen.karoo.core

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object Iso {
    /** A new formatter each call, because SimpleDateFormat is not thread-safe. */
    fun format(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(millis)
}
