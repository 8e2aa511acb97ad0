/*
 * Decodes a shared string table once, when the file is loaded, and uses it for the app name, size
 * labels and format patterns. The remaining helpers format bytes as hex and sizes in units of
 * 1024, shut the process down after starting an analytics dump, and match a value against a text
 * filter.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.system.exitProcess

private val MAIN_MIX_TABLE = intArrayOf(56, 73, 31, 49, 39, 80, 103)

private val EXIT_MIX_TABLE = intArrayOf(99, 116, 113, 95, 119, 90, 71)

// Splits a length-prefixed encoded block into chunks and decodes each one.
private fun decodeChunks(encoded: String, firstLength: Int, key: Int, mask: Int, mixTable: IntArray): List<String> {
  val result = ArrayList<String>()
  // Each chunk is preceded by one char whose code is its length, except the first, whose length is
  // passed in. Starting at -1 and incrementing skips that char: chunk one spans 0 until
  // firstLength, the next length is read at firstLength, and the next chunk starts one char later.
  var position = -1
  var chunkLength = firstLength
  while (true) {
    position++
    result.add(unmask(key, toggleShortChunk(encoded.substring(position, position + chunkLength), mask), mixTable))
    position += chunkLength
    if (position >= encoded.length) break
    chunkLength = encoded[position].code
  }
  return result
}

/**
 * Only single-char chunks get the extra XOR with the mask; longer chunks are returned unchanged.
 */
private fun toggleShortChunk(chunk: String, mask: Int): CharArray {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor mask).toChar()
  }
  return chars
}

/**
 * Each char is XORed with the key combined with one of the seven table entries, cycling by index.
 * The interned result shares one instance with equal strings.
 */
private fun unmask(key: Int, chars: CharArray, mixTable: IntArray): String {
  for (index in chars.indices) {
    chars[index] = (chars[index].code xor (key xor mixTable[index % 7])).toChar()
  }
  return String(chars).intern()
}

/**
 * Indexes into this list are fixed, so both blocks must keep their order.
 */
private val strings: List<String> =
  decodeChunks("", 47, 69, 0x67, MAIN_MIX_TABLE) + decodeChunks("", 3, 61, 0x67, MAIN_MIX_TABLE)

@JvmField
val APP_NAME: String = strings[7]


fun ByteArray?.toHex(): String {
  return this?.joinToString("") {
    Integer.toHexString(it.toInt() and 0xFF).let { hex ->
      if (hex.length == 2) hex else "" + hex
    }
  } ?: ""
}

fun humanFileSize(bytes: Long, precision: Int = 0): String = humanMemorySize(bytes.toDouble(), precision)

fun humanMemorySize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
  var fileSizeInBytes: Double = volume

  val sizes: List<String> =
    if (withSpace) listOf(strings[10], strings[12], strings[5], strings[11]) else listOf("", "", "", "")

  // The unit is chosen by dividing by 1024 until the value drops below 1024. For 3,145,728, the
  // value becomes 3072, then 3, so the third label is used.
  sizes.forEach { size ->
    if (fileSizeInBytes < 1024) {
      return (strings[1] + precision + "").format(fileSizeInBytes) + size
    }

    fileSizeInBytes /= 1024

  }

  // Reached only when the value is still at least 1024 after four divisions.
  return (strings[8] + precision + "").format(fileSizeInBytes) + if (withSpace) strings[9] else ""

}

suspend fun exitGracefully(statisticsManager: StatisticsManager): Nothing {
  withContext(SupervisorJob() + Dispatchers.IO) {
    Logger.info(ExitGracefullyLabels.messages[0])
    launch {
      // Failures are ignored, the process exits right after this.
      try {
        statisticsManager.forcedDumpJBAnalytics()
      }
      catch (e: Throwable) {
      }
    }
    // The process exits after one second whether or not the dump has finished.
    delay(1000)
    exitProcess(0)
  }

}

fun valueMatches(value: String, filter: String): Boolean {
  // An empty filter matches every value.
  return filter.isEmpty() || value.contains(filter, ignoreCase = true)
}

private object ExitGracefullyLabels {
  val messages: List<String> = decodeChunks("", 13, 77, 0x47, EXIT_MIX_TABLE)
}
