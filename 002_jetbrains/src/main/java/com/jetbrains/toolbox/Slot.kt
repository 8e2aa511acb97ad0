package com.jetbrains.toolbox

/**
 * Subscription point of a [Signal]: registers handlers and removes them by id.
 */
interface Slot<T> {
    operator fun invoke(handler: suspend (T) -> Unit): Subscription<T>

    fun remove(subscription: Int)
}
