/*
 * Holds one reported action: an id, a positive count, a data map and a state flag. The private
 * constructor means instances come only from state(), which sets state to true and keeps count at
 * 1, or from count(), which first validates the count. Equality and hashing cover all four fields.
 * The validation message and the toString labels are read from string arrays built once, when the
 * companion initialises, by decodeStrings and unmask.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException

class FusAction private constructor(
  val id: String,
  val count: Int = 1,
  val data: Map<String, Any> = emptyMap(),
  val state: Boolean = false
) {

  companion object {
    /**
     * Built once at class load; toString reads entries 1 to 4 of it.
     */
    private val ACTION_STRINGS: Array<String> = decodeStrings(
      5, "", 86, 24, "", 7, 52, 0x69, intArrayOf(15, 32, 123, 29, 85, 63, 105)
    )

    private val COMPANION_STRINGS: Array<String> = decodeStrings(
      5, "", 7, 62, "", 42, 122, 0x62, intArrayOf(45, 107, 71, 97, 5, 22, 98)
    )

    @JvmStatic
    fun state(eventId: String, data: Map<String, Any> = emptyMap()): FusAction =
      FusAction(eventId, data = data, state = true)

    @JvmStatic
    fun count(eventId: String, count: Int = 1, data: Map<String, Any> = emptyMap()): FusAction {
      if (count < 1) {
        // count("x", 0) or any negative count throws here, before an instance is built.
        throw FusReportingValidationException(COMPANION_STRINGS[3])
      }
      return FusAction(eventId, count = count, data = data, state = false)
    }

    // Each blob is a run of chunks: the first has the given length, every later one is preceded
    // by a char holding its length. Chunks of the first blob use the first key, then the second blob follows.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(
      size: Int,
      firstBlob: String,
      firstLength: Int,
      firstKey: Int,
      secondBlob: String,
      secondLength: Int,
      secondKey: Int,
      singleCharMask: Int,
      mask: IntArray
    ): Array<String> {
      val strings = arrayOfNulls<String>(size)
      var index = 0
      var blob = firstBlob
      var length = firstLength
      var key = firstKey
      var lastBlob = false
      var position = 0
      // Each pass fills the next slot of strings; the loop returns only after the second blob is
      // used up, so the chunk total must equal size.
      while (true) {
        strings[index++] = unmask(blob.substring(position, position + length), key, singleCharMask, mask)
        position += length
        if (position < blob.length) {
          length = blob[position].code
          position++
        } else if (lastBlob) {
          return strings as Array<String>
        } else {
          blob = secondBlob
          length = secondLength
          key = secondKey
          position = 0
          lastBlob = true
        }
      }
    }

    // XORs every char with the key and a mask value chosen by its position.
    private fun unmask(chunk: String, key: Int, singleCharMask: Int, mask: IntArray): String {
      val chars = chunk.toCharArray()
      // One-char chunks get an extra XOR with singleCharMask before the shared pass below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (i in chars.indices) {
        // The mask repeats every 7 chars, so char 7 uses mask[0] again.
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FusAction

    if (id != other.id) return false
    if (count != other.count) return false
    if (data != other.data) return false
    if (state != other.state) return false

    return true
  }

  override fun hashCode(): Int {
    // Combines the same four fields that equals compares, so equal actions hash alike.
    var result = id.hashCode()
    result = 31 * result + count.hashCode()
    result = 31 * result + data.hashCode()
    result = 31 * result + state.hashCode()
    return result
  }

  override fun toString(): String {
    return ACTION_STRINGS[1] + id + ACTION_STRINGS[2] + count + ACTION_STRINGS[3] + data + ACTION_STRINGS[4] + state + ""
  }
}
