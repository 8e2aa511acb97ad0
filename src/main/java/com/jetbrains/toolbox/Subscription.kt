package com.jetbrains.toolbox

import java.io.Closeable

/**
 * Handle for a subscription held in a slot; closing it cancels the subscription.
 */
class Subscription<T> internal constructor(private val slot: Slot<T>, private val id: Int) : Closeable {

    /**
     * Removes this subscription from its slot
     */
    fun cancel() {
        slot.remove(id)
    }

    override fun close() {
        cancel()
    }
}
