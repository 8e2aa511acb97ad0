/*
 * Represents a serializable vendor identified by an id and an optional name that defaults to
 * blank. Equality and hashing both depend on id and name together. toString joins the id and name
 * with labels taken from a string table. That table is unpacked from two blobs in the companion
 * object when the class loads.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
  val id: String,
  val name: String = ""
) {
  companion object {
    // Masked string constants, unpacked once when the class is loaded
    private val texts: Array<String?> = unpackTexts()

    private fun unpackTexts(): Array<String?> {
      // There are 9 slots, and the second blob's segments start where the first blob's end.
      val table = arrayOfNulls<String>(9)
      val count = unpackBlob("", 2, 103, table, 0)
      unpackBlob("", 4, 30, table, count)
      return table
    }

    // Each blob holds segments; the first has a fixed length, every later one is preceded by its length char
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        table[count++] = unmask(key, blob.substring(offset, offset + length))
        offset += length
        if (offset >= blob.length) {
          return count
        }
        // The code of the char after each segment sets the next segment's length.
        length = blob[offset].code
        offset++
      }
    }

    private fun unmask(key: Int, segment: String): String {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        // A one-char segment is xored once more here before the loop.
        chars[0] = (chars[0].code xor 0x76).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 27
          1 -> 41
          2 -> 21
          3 -> 68
          4 -> 75
          5 -> 2
          else -> 118
        }
        // Each char is xored with the key combined with a mask that repeats every 7 indexes.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Output order is label, id, label, name.
   */
  override fun toString(): String = texts[8] + id + texts[6] + name + ""
  /**
   * Uses the same two fields as equals, so equal vendors hash alike.
   */
  override fun hashCode(): Int = id.hashCode() * 31 + name.hashCode()
  override fun equals(other: Any?): Boolean {
    when (other) {
      is Vendor -> {
        if (id != other.id) return false
        if (name != other.name) return false
        return true
      }
      else -> {
        return false
      }
    }
  }
}
