/*
 * Supplies the fixed set of user actions an analytics event can report, each as an EventData with
 * a single entry under the key strings[13]. The constructor is private, so only the 30 companion
 * values exist. The companion builds its string table the same way as the account values, with its
 * own keys, masks and single-char constant.
 */
package com.jetbrains.toolbox.analytics

class EventAction private constructor(action: String) : EventData(
    strings[13] to action
) {
  companion object {
    private val strings: Array<String> = decodeStrings(
        arrayOf("", ""), intArrayOf(4, 8), intArrayOf(9, 41), 31
    )
    val Launch: EventAction = EventAction(strings[20])
    val Open: EventAction = EventAction(strings[26])
    val Close: EventAction = EventAction(strings[30])
    val Action: EventAction = EventAction(strings[3])
    val Update: EventAction = EventAction(strings[16])
    val UpdateAll: EventAction = EventAction(strings[17])
    val Skip: EventAction = EventAction(strings[24])
    val Install: EventAction = EventAction(strings[22])
    val Uninstall: EventAction = EventAction(strings[6])
    val Login: EventAction = EventAction(strings[10])
    val Logout: EventAction = EventAction(strings[11])
    val Switch: EventAction = EventAction(strings[18])
    val Toggle: EventAction = EventAction(strings[19])
    val Register: EventAction = EventAction(strings[15])
    val ExpandSection: EventAction = EventAction(strings[2])
    val Reorder: EventAction = EventAction(strings[23])
    val Search: EventAction = EventAction(strings[1])
    val SearchActivation: EventAction = EventAction(strings[4])
    val Feedback: EventAction = EventAction(strings[29])
    val Log: EventAction = EventAction(strings[14])
    val Cancel: EventAction = EventAction(strings[28])
    val Ok: EventAction = EventAction(strings[12])
    val ChangeLanguage: EventAction = EventAction(strings[21])
    val Restart: EventAction = EventAction(strings[7])
    val InstallOneMoreInstance: EventAction = EventAction(strings[9])
    val Show: EventAction = EventAction(strings[0])
    val Delete: EventAction = EventAction(strings[27])
    val Troubleshoot: EventAction = EventAction(strings[5])
    val Add: EventAction = EventAction(strings[8])
    val Remove: EventAction = EventAction(strings[25])

    private val MASKS = intArrayOf(45, 53, 86, 37, 15, 16, 67)

    /**
     * Reads the string table. Each part starts with a chunk of the given first length;
     * every following chunk is preceded by a char holding its length.
     */
    private fun decodeStrings(parts: Array<String>, firstLengths: IntArray, keys: IntArray, count: Int): Array<String> {
      // count must equal the total number of chunks across all parts: an extra chunk writes past
      // the end of result, and a missing one leaves a null slot that the unchecked cast below
      // passes on as a String.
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
          length = text[pos].code
          pos++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A one-char chunk gets an extra XOR with a fixed constant before the per-position pass;
      // longer chunks skip this step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x43).toChar()
      }
      for (j in chars.indices) {
        // Each char is XORed with the part key combined with a mask chosen by position modulo 7,
        // so char 9 uses MASKS[2] and the cycle restarts every seven chars.
        chars[j] = (chars[j].code xor (key xor MASKS[j % 7])).toChar()
      }
      // intern returns the JVM's shared instance, so equal table entries reuse one String object.
      return String(chars).intern()
    }
  }
}
