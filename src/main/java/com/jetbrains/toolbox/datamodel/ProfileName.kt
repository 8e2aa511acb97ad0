/*
 * Holds a first and a last name as a serializable value, and kotlinx.serialization builds its
 * serializer from the two constructor properties. The companion decodes a private table of nine
 * strings once, when it is initialized. It does this with a two-pass chunk reader: the first table
 * is read with key 46 starting from an 8-character chunk, and the second with key 17 starting from
 * a 22-character chunk.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName(val firstName: String, val lastName: String) {
  companion object {
    private val strings: Array<String>

    init {
      // Each packed table is read in chunks; the length of the next chunk is stored right after the current one.
      val decoded = Array(9) { _ -> "" }
      var count = 0
      var packed = ""
      var packedLength = "".length
      var chunkLength = 8
      var offset = -1
      var key: Int
      var chunk: String
      var stage: Int
      // Stage -1 marks the first table. When it is exhausted, the else branch resets the cursor to
      // the second table, and when that one is exhausted, the loop breaks out.
      outer@ do {
        key = 46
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
            chunkLength = 22
            offset = -1
          }
          key = 17
          offset++
          chunk = packed.substring(offset, offset+chunkLength)
          stage = 0
        }
      } while (true)

      // The decoded values are kept in reading order without any reordering.
      strings = decoded
    }

    private fun toMaskedChars(s: String): CharArray {
      val cs = s.toCharArray()
      // Only a one-character chunk is first XORed with 0x28.
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x28).toChar()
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
        // At index 3 the mask is 15, so with key 46 the char is XORed with 46 xor 15 = 33. XOR
        // undoes itself, so applying the same key and index gives back the input.
        val mask = when (index % 7) {
          0 -> 57
          1 -> 53
          2 -> 60
          3 -> 15
          4 -> 1
          5 -> 33
          else -> 40
        }
        cs[slot] = (ch.code xor (key xor mask)).toChar()
        index++
      }
    }
  }
}
