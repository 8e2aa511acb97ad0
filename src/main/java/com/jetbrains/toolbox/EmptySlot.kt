/*
 * Slot that keeps no handlers: subscribe yields id 0, remove does nothing.
 */
package com.jetbrains.toolbox

class EmptySlot<T> : Slot<T> {
    override fun invoke(handler: suspend (T) -> Unit): Subscription<T> {
        return Subscription(this, 0)
    }

    override fun remove(subscription: Int) {
        // NOP
    }
}
