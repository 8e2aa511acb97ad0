/*
 * Defines ten string constants for link kinds, each assigned once by the companion's init block.
 * That block reads two packed tables chunk by chunk, passes each chunk through toMaskedChars, and
 * then XORs it back into text with decodeString. Results go into an array in reading order and are
 * then assigned to the constants by index, so the constant order differs from the array order.
 */
package com.jetbrains.toolbox.datamodel

class ProductOverviewAdditionalLinkType {
  companion object {
    @JvmField
    val HOMEPAGE: String
    @JvmField
    val DOCUMENTATION: String
    @JvmField
    val BLOG: String
    @JvmField
    val SLACK: String
    @JvmField
    val TWITTER: String
    @JvmField
    val YOUTUBE: String
    @JvmField
    val FEEDBACK: String
    @JvmField
    val ISSUE_TRACKER: String
    @JvmField
    val WHATS_NEW: String
    @JvmField
    val OTHER: String

    init {
      // Each packed table is read in chunks; the length of the next chunk is stored right after the current one.
      val decoded = Array(10) { _ -> "" }
      var count = 0
      var packed = ""
      var packedLength = "".length
      var chunkLength = 7
      var offset = -1
      var key: Int
      var chunk: String
      var stage: Int
      // The first pass uses key 115. When its table runs out, the else branch resets the cursor
      // and the loop reads the second table with key 4, stopping at break@outer once that one is
      // exhausted too.
      outer@ do {
        key = 115
        // The increment steps past the stored length character, so the substring starts at the
        // chunk's first real character.
        offset++
        chunk = packed.substring(offset, offset+chunkLength)
        stage = -1
        while (true) {
          val value = decodeString(key,toMaskedChars(chunk))
          if (stage == 0) {
            decoded[count++] = value
            offset += chunkLength
            if (offset < packedLength) {
              chunkLength = packed[offset].code
            } else {
              break@outer
            }
          } else {
            decoded[count++] = value
            offset += chunkLength
            if (offset < packedLength) {
              chunkLength = packed[offset].code
              continue@outer
            }
            packed = ""
            packedLength = "".length
            chunkLength = 8
            offset = -1
          }
          key = 4
          offset++
          chunk = packed.substring(offset, offset+chunkLength)
          stage = 0
        }
      } while (true)

      HOMEPAGE = decoded[9]
      WHATS_NEW = decoded[7]
      SLACK = decoded[2]
      YOUTUBE = decoded[4]
      ISSUE_TRACKER = decoded[6]
      FEEDBACK = decoded[8]
      OTHER = decoded[3]
      DOCUMENTATION = decoded[5]
      TWITTER = decoded[0]
      BLOG = decoded[1]
    }

    /**
     * A chunk of exactly one character gets an extra XOR with 0x55 before decodeString runs.
     * Longer chunks are returned unchanged.
     */
    private fun toMaskedChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x55).toChar()
      }
      return cs
    }

    private fun decodeString(key: Int, cs: CharArray): String {
      val length = cs.size
      var index = 0
      while (true) {
        if (length <= index) {
          return String(cs).intern()
        }
        val slot = index
        val ch = cs[slot]
        // The key and this mask, which cycles by index mod 7, are combined. At index 8 the mask is
        // 85, so with key 115 the char is XORed with 115 xor 85 = 38. Interning the result lets
        // equal strings share one instance.
        val mask = when (index % 7) {
          0 -> 68
          1 -> 85
          2 -> 41
          3 -> 12
          4 -> 126
          5 -> 48
          else -> 85
        }
        cs[slot] = (ch.code xor (key xor mask)).toChar()
        index++
      }
    }
  }
}
