/*
 * Routes a protocol URL to the first registered handler that accepts it, after checking that it
 * parses as a URI and uses the expected scheme. The log messages and the scheme come from a string
 * table decoded once in the companion. Each rejection is logged and ends the call without an
 * exception, while exceptions thrown by the chosen handler reach the caller.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandler(private val protocolHandlers: List<ProtocolHandler>) {
  companion object {
    // Encoded string table, decoded once when the class is initialized
    private val lookupStrings = decodeTable(5, Triple("", 16, 100), Triple("", 26, 93))

    // Each segment is a packed string of length-prefixed chunks, decoded with its own key
    private fun decodeTable(size: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
      val table = Array(size) { "" }
      var count = 0
      for ((packed, firstLength, key) in segments) {
        var length = firstLength
        var index = -1
        while (true) {
          index++
          table[count++] = decodeString(key, toMaskedChars(packed.substring(index, index + length)))
          index += length
          if (index >= packed.length) break
          length = packed[index].code
        }
      }
      return table
    }

    private fun toMaskedChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Single-char chunks get an extra XOR with 0x67 before the positional decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x67).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 82
          1 -> 61
          2 -> 94
          3 -> 24
          4 -> 17
          5 -> 54
          else -> 103
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  suspend fun handle(protocolUrl: String) {
    // Catching Throwable turns any parse failure into a warning and an early return.
    val uri = try {
      URI(protocolUrl)
    } catch (e: Throwable) {
      Logger.warn(lookupStrings[3] + e.message)
      return
    }

    if (uri.scheme != lookupStrings[1]) {
      Logger.info(lookupStrings[4] + uri.scheme)
      return
    }

    // List order sets priority: when several handlers accept the URI, only the first one is used.
    val handler = protocolHandlers.firstOrNull { it.canHandle(uri) }
    if (handler == null) {
      Logger.error(lookupStrings[2] + protocolUrl)
      return
    }

    handler.handle(uri)
  }
}
