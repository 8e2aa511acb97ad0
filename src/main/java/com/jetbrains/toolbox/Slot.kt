/*
 * Registers suspend handlers, each returning a subscription, and removes one given an Int.
 */
package com.jetbrains.toolbox

interface Slot<T> {
    operator fun invoke(handler: suspend (T) -> Unit): Subscription<T>

    fun remove(subscription: Int)
}
