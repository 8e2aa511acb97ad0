/*
 * Calls the handler with the old and new values only when they differ, starting from the value at
 * call time; it never returns.
 */
package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.StateFlow

suspend fun <T> StateFlow<T>.onChange(handler: suspend (old: T, new: T) -> Unit): Nothing {
  var previous = value
  collect { current ->
    if (current != previous) {
      val old = previous
      previous = current
      handler(old, current)
    }
  }
}
