/*
 * Supplies three fixed account values for analytics events, each an EventData holding one entry.
 * Its key and values come from a string table the companion builds at load: decodeStrings cuts
 * each encoded part into chunks, and decode turns each chunk into one entry.
 */
package com.jetbrains.toolbox.analytics

class EventAccount private constructor(value: String) : EventData(
    strings[1] to value
) {
  companion object {
    private val strings: Array<String> = decodeStrings(
        arrayOf("", ""), intArrayOf(3, 3), intArrayOf(125, 67), 4
    )
    val JBA: EventAccount = EventAccount(strings[2])
    val TBE: EventAccount = EventAccount(strings[0])
    val Space: EventAccount = EventAccount(strings[3])

    private val MASKS = intArrayOf(113, 105, 105, 120, 70, 91, 123)

    /**
     * Reads the string table. Each part starts with a chunk of the given first length;
     * every following chunk is preceded by a char holding its length.
     */
    private fun decodeStrings(parts: Array<String>, firstLengths: IntArray, keys: IntArray, count: Int): Array<String> {
      val result = arrayOfNulls<String>(count)
      var index = 0
      for (part in parts.indices) {
        val text = parts[part]
        var length = firstLengths[part]
        var pos = 0
        while (true) {
          result[index++] = decode(keys[part], text.substring(pos, pos + length))
          pos += length
          if (pos >= text.length) break
          // After the first chunk of a part, each chunk is preceded by one char whose code is its
          // length: for a 7-char part with first length 3, chars 0..2 form a chunk, char 3 gives
          // length 3, chars 4..6 follow, and pos reaching 7 ends the part.
          length = text[pos].code
          pos++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7b).toChar()
      }
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (key xor MASKS[j % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
