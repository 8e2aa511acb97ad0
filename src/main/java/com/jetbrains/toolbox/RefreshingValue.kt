/*
 * Caches a value behind a Kotlin property delegate and recomputes it in the background once a
 * time-to-live has passed. Two factory extensions on CoroutineScope build it: one suspends to
 * compute the first value, and the other takes a supplied value and treats it as already expired.
 * A stale read launches one refresh in the owning scope. A mutex keeps overlapping reads from
 * starting duplicates, and reads keep returning the old value until the refresh stores a new one
 * and moves the deadline forward.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class RefreshingValue<T : Any> private constructor(
  private val coroutineScope: CoroutineScope,
  private val TTL: Duration = Duration.ofHours(8),
  private var value: T,
  refreshImmediately: Boolean,
  private val computeValue: suspend () -> T,
) {

  companion object {
    /**
     * Waits for the first computeValue call before returning, so the first refresh falls due one
     * TTL later.
     */
    suspend fun <T : Any> CoroutineScope.refreshing(
      duration: Duration = Duration.ofHours(8),
      computeValue: suspend () -> T,
    ): RefreshingValue<out T> {
      return RefreshingValue(
        coroutineScope = this,
        TTL = duration,
        value = computeValue(),
        refreshImmediately = false,
        computeValue = computeValue,
      )
    }

    /**
     * Returns at once with initialValue, and the first read starts a refresh.
     */
    fun <T : Any> CoroutineScope.refreshing(
      initialValue: T,
      duration: Duration = Duration.ofHours(8),
      computeValue: suspend () -> T,
    ): RefreshingValue<T> {
      return RefreshingValue(
        coroutineScope = this,
        TTL = duration,
        value = initialValue,
        refreshImmediately = true,
        computeValue = computeValue,
      )
    }
  }

  /**
   * A read after this instant starts a refresh; EPOCH is always in the past.
   */
  private var shouldRefreshAfter: Instant =
    if (refreshImmediately) Instant.EPOCH else Instant.now().plus(TTL)

  private val mutex = Mutex()

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    if (shouldRefreshAfter < Instant.now()) {
      tryUpdate()
    }

    // Doesn't wait for a refresh it just launched, so this read still sees the previous value.
    return value
  }

  private fun tryUpdate() {
    // If a refresh already holds the lock, skip launching another; the launched coroutine releases
    // it in finally.
    if (!mutex.tryLock()) return

    coroutineScope.launch {
      try {
        value = computeValue()
        // The deadline moves only on success, so after a failure the next read retries.
        shouldRefreshAfter = Instant.now().plus(TTL)
      } catch (e: Throwable) {
        // On any Throwable the old value stays in place and the error is only logged at debug
        // level.
        Logger.debug(e, UpdateStrings.decodedStrings[2])
      } finally {
        mutex.unlock()
      }
    }
  }

  // Decodes the encoded strings used while updating the value.
  private object UpdateStrings {
    /**
     * Index 2 supplies the debug message logged when a refresh fails.
     */
    val decodedStrings: Array<String> = Array<String>(3) { "" }

    private fun toKeyedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 122).toChar()
      }
      return chars
    }

    private fun decodeString(i: Int, chars: CharArray): String {
      var size = chars.size
      val org = (0e0).toInt()
      val rightPart = i
      for (z in org until size) {
        val value = chars[z]
        var keyChar: Char = ((rightPart) xor
            ((if ((org + z) % 7 == org) {
              81
            } else {
              if ((org + z) % 7 == 1) {
                64
              } else {
                if ((org + z) % 7 == 2) {
                  24
                } else {
                  if ((org + z) % 7 == 3) {
                    12
                  } else {
                    if ((org + z) % 7 == 4) {
                      112
                    } else {
                      if ((org + z) % 7 == 5) {
                        76
                      } else {
                        122
                      }
                    }
                  }
                }
              }
            }) xor value.code)).toChar()
        chars[z] = keyChar
      }
      return String(chars).intern()
    }

    init {
      val unicodes = ""
      var charIndex = -1
      var chunkLength = '/'.code
      var decodedStringsIndex = 0
      while (true) {
        charIndex++
        decodedStrings[decodedStringsIndex++] =
          decodeString(55, toKeyedChars(unicodes.substring(charIndex, charIndex + chunkLength)))
        charIndex += chunkLength
        if (charIndex >= unicodes.length) break
        chunkLength = unicodes[charIndex].code
      }
    }
  }
}
