@file:JvmName("NotifMessageKt")

package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.universe.OMUniverse
import java.util.Date

/**
 * An already-read message completes at once without saving, and its first read time is kept.
 */
fun NotifMessage.markAsRead(completion: ((NotifMessage, Exception?) -> Unit)? = null) {
    if (lastReadAt != null) { // if already made read
        completion?.invoke(this, null)
        return
    }
    // otherwise set locally and save remotely
    this.lastReadAt = Date()
    OMUniverse.shared().touch(this)
    // A failed save resets lastReadAt to null and touches again.
    this.save { _, error ->
        if (error != null) {
            // revert the local change when saving failed
            this.lastReadAt = null
            OMUniverse.shared().touch(this)
        }
        completion?.invoke(this, error)
    }
}
