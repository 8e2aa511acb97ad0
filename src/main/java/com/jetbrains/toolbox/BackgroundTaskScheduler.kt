/*
 * Runs registered suspend tasks on a fixed hourly cycle inside this scope. A loop started at
 * construction sleeps one period, then, while holding the mutex, opens one download-manager
 * session and launches every registered task as a child coroutine in that session. schedule adds
 * tasks under the same mutex, and runAndSchedule also runs a task once right away.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

// How often the scheduled tasks run, in milliseconds
private const val BACKGROUND_TASK_PERIOD = 60 * 60 * 1000L

class BackgroundTaskScheduler(
  private val downloadManager: DownloadManager,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : CoroutineScope {

  init {
    // The first pass starts only after a full period.
    launch {
      while (true) {
        delay(BACKGROUND_TASK_PERIOD)
        mutex.withLock {
          downloadManager.createSession().let { session ->
            for (nextTask in tasks) {
              launch(session) {
                // Catching here keeps one failing task from cancelling the loop coroutine that
                // owns it.
                try {
                  nextTask()
                } catch (t: Throwable) {
                  Logger.warn(DECODER[1] + t.message)
                }
              }
            }
          }
        }
      }
    }
  }

  private val mutex = Mutex()
  private val tasks = ArrayList<suspend () -> Unit>()

  fun schedule(task: suspend () -> Unit) {
    launch {
      // The lock keeps the list from changing while a pass iterates over it.
      mutex.withLock {
        tasks.add(task)
      }
    }
  }

  fun runAndSchedule(initialDelay: Long? = null, task: suspend () -> Unit) {
    // The immediate run gets its own session, separate from the hourly ones.
    launch(downloadManager.createSession()) {
      if (initialDelay != null) {
        delay(initialDelay)
      }

      task()
    }
    schedule { task() }
  }

  companion object {

    private val DECODER: Array<String?>

    // Unpacks the encoded string table; every entry after the first is preceded by its length.
    init {
      val packed = ""
      val packedLength = packed.length
      val table = arrayOfNulls<String>(2)
      var index = 0
      var chunkLength = 47
      var offset = -1
      // Each step skips the length character, decodes chunkLength characters with key 22, and then
      // reads the next length from the character after that chunk.
      while (true) {
        offset++
        table[index++] = decode(22, toChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packedLength) break
        chunkLength = packed[offset].code
      }
      DECODER = table
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x13).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask repeats every seven positions, so position 8 uses mask 18, and with key 22 the
        // character is xored with 22 xor 18 = 4.
        val mask = when (position % 7) {
          0 -> 64
          1 -> 18
          2 -> 78
          3 -> 93
          4 -> 3
          5 -> 119
          else -> 19
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
