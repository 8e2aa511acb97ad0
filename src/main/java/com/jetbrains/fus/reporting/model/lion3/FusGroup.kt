/*
 * Holds a group id and integer version as a value-equal data class. Its toString joins both with
 * label text that the companion decodes once, at class initialization, into a strings array.
 */
package com.jetbrains.fus.reporting.model.lion3

data class FusGroup(val id: String, val version: Int) {
  override fun toString(): String {
    return "${strings[1]}${id}${strings[2]}${version}"
  }

  companion object {
    /**
     * Filled when the companion initializes, so it is ready before any toString call reads slots 1
     * and 2.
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
      // pos starts at -1 so the first pos++ lands on index 0. After each segment, pos sits on the
      // length char of the next segment, which the following pos++ steps over.
      var segmentLength = 2
      var key = 73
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
        // Only the end of the second source stops the loop. The end of the first swaps in the
        // second source with its own key and first segment length, 10.
        if (secondPass) {
          return result
        }
        encoded = ""
        length = encoded.length
        segmentLength = 10
        key = 35
        pos = -1
        secondPass = true
      }
    }

    /**
     * Only a one-char segment gets this extra XOR with 0x34; longer segments pass through
     * unchanged before decode masks them.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x34).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask picked by position modulo 7. With key 73, position 0
     * and position 7 both use 73 xor 75 = 2. The result is interned.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val i_ = i % 7
        val mask = when (i_) {
          0 -> 75
          1 -> 68
          2 -> 101
          3 -> 4
          4 -> 6
          5 -> 67
          else -> 52
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return chars.concatToString().intern()
    }
  }
}
