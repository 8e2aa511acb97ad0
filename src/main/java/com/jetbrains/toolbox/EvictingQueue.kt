/*
 * Keeps the newest pushed values in insertion order, holding at most capacity of them, with each
 * push serialized by one lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EvictingQueue<T>(private val capacity: Int = 50) {
  private val lock = ReentrantLock()
  val elements: MutableList<T> = mutableListOf()

  fun push(value: T): Boolean {
    return lock.withLock {
      if (elements.size < capacity) {
        elements.add(value)
      } else {
        // When full, the oldest entry at index 0 is dropped before appending, so the size stays at
        // capacity.
        elements.removeAt(0)
        elements.add(value)
      }
    }
  }
}
