/*
 * Wraps a collection of events as a record and rejects an empty collection at construction with a
 * validation exception. Both that message and the toString label come from a strings array that
 * the companion decodes once from two packed sources.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException

data class FusRecord(val events: Iterable<FusEvent>) {
  /**
   * none() looks for at least one element, so any empty Iterable fails here and no FusRecord with
   * zero events can exist.
   */
  init {
    if (events.none()) {
      throw FusReportingValidationException(strings[2])
    }
  }

  override fun toString(): String {
    return "${strings[1]}${events}"
  }

  companion object {
    /**
     * The companion initializes before the first instance is built, so slot 2 is set before init
     * can throw with it.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private val strings: Array<String> = buildStrings()

    // Two packed sources, each split into segments whose length is given by the char before them
    @OptIn(ExperimentalStdlibApi::class)
    private fun buildStrings(): Array<String> {
      val result = Array(4) { "" }
      var index = 0
      var encoded = ""
      var length = encoded.length
      var segmentLength = 6
      var key = 12
      var pos = -1
      var secondPass = false
      while (true) {
        // Reading starts at index 0. Afterwards, pos points at the length char that the next pos++
        // skips, and that char's code becomes the next segment's length.
        pos++
        result[index++] = decode(key, toChars(encoded.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < length) {
          segmentLength = encoded[pos].code
          continue
        }
        // The first source's end falls through to load the second one. The second source's end
        // returns the filled array.
        if (secondPass) {
          return result
        }
        encoded = ""
        length = encoded.length
        segmentLength = 48
        key = 65
        pos = -1
        secondPass = true
      }
    }

    /**
     * Only one-char segments get the extra XOR with 0x28.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x28).toChar()
      }
      return chars
    }

    /**
     * The XOR value repeats every 7 chars. With key 12, positions 0, 7, 14 and so on all use 12
     * xor 32 = 44. With key 65, position 0 uses 65 xor 32 = 97.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val i_ = i % 7
        val mask = when (i_) {
          0 -> 32
          1 -> 127
          2 -> 30
          3 -> 11
          4 -> 112
          5 -> 112
          else -> 40
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return chars.concatToString().intern()
    }
  }
}
