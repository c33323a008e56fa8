/*
 * Stand-in for the Karoo system library's extension base (io.hammerhead.karooext), the device's SDK
 * that no registry here serves: a plain Service that the Karoo system binds, named by [extension].
 */
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(val extension: String, val version: String) : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
