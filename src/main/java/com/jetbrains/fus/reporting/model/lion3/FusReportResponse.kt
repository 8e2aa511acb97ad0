/*
 * Holds a count of failed puts and the per-request responses. It does no validation. Its toString
 * labels come from a strings array that the companion decodes once from two packed sources.
 */
package com.jetbrains.fus.reporting.model.lion3

data class FusReportResponse(val FailedPutCount: Int, val RequestResponses: Iterable<RequestResponse>) {
  override fun toString(): String {
    // Slot 1 labels the count and slot 0 labels the responses, so the slots are read out of build
    // order.
    return "${strings[1]}${FailedPutCount}${strings[0]}${RequestResponses}"
  }

  companion object {
    @OptIn(ExperimentalStdlibApi::class)
    private val strings: Array<String> = buildStrings()

    // Two packed sources, each split into segments whose length is given by the char before them
    @OptIn(ExperimentalStdlibApi::class)
    private fun buildStrings(): Array<String> {
      val result = Array(4) { "" }
      var index = 0
      var encoded = ""
      var length = encoded.length
      // The first source opens with a 19-char segment under key 18. The code of the char after
      // each segment sets the next segment's length.
      var segmentLength = 19
      var key = 18
      var pos = -1
      var secondPass = false
      while (true) {
        pos++
        result[index++] = decode(key, toChars(encoded.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < length) {
          segmentLength = encoded[pos].code
          continue
        }
        if (secondPass) {
          return result
        }
        encoded = ""
        length = encoded.length
        // Switching sources resets pos to -1 so the next pos++ starts the second source at index
        // 0.
        segmentLength = 16
        key = 56
        pos = -1
        secondPass = true
      }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only a one-char segment gets the extra XOR with 0x62.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x62).toChar()
      }
      return chars
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun decode(key: Int, chars: CharArray): String {
      // With key 18, position 0 uses 18 xor 20 = 6 and position 3 uses 18 xor 3 = 17. Position 7
      // repeats position 0's value.
      for (i in chars.indices) {
        val i_ = i % 7
        val mask = when (i_) {
          0 -> 20
          1 -> 19
          2 -> 73
          3 -> 3
          4 -> 102
          5 -> 78
          else -> 98
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return chars.concatToString().intern()
    }
  }
}
