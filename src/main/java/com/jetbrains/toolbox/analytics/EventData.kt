/*
 * Holds the key/value pairs of one analytics event as JSON elements, and lets parts be combined
 * with +. The companion offers Empty and factory methods that each build a single-entry event.
 * Each entry's key comes from a string table decoded as in the account and action classes.
 * ManuallyInstalled also calls EventGenerator before and after building its entry.
 */
package com.jetbrains.toolbox.analytics

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.toJsonNode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

open class EventData(
    val data: Map<String, JsonElement>
) {
  /**
   * Converts each value with toJsonNode; if a key repeats, associate keeps the last pair's value.
   */
  constructor(vararg data: Pair<String, Any?>) : this(
      data.associate { it.first to it.second.toJsonNode() }
  )

  /**
   * Map plus keeps every key from both sides, and on a shared key the value from other replaces
   * this one's.
   */
  operator fun plus(other: EventData): EventData {
    return EventData(data + other.data)
  }

  companion object {
    private val strings: Array<String> = decodeStrings(
        arrayOf("", ""), intArrayOf(5, 18), intArrayOf(30, 98), 9
    )

    /**
     * Empty event data
     */
    val Empty: EventData = EventData()

    fun ManuallyInstalled(value: Boolean): EventData {
      // prepare runs before the entry is built, and flush with three null slots runs only when
      // SelfSettings.instance is set; either way the same data is returned.
      EventGenerator.prepare()
      val data = EventData(strings[7] to value)
      if (SelfSettings.instance != null) {
        EventGenerator.flush(arrayOfNulls<String>(3))
      }
      return data
    }

    /**
     * These factories wrap the string in a JsonPrimitive directly instead of going through
     * toJsonNode, each under its own table key.
     */
    fun Value(value: String) =
      EventData(mapOf(strings[0] to JsonPrimitive(value)))

    fun Service(value: String) =
      EventData(mapOf(strings[4] to JsonPrimitive(value)))

    fun Tool(value: String) =
      EventData(mapOf(strings[1] to JsonPrimitive(value)))

    fun Link(value: String) =
      EventData(mapOf(strings[3] to JsonPrimitive(value)))

    fun Build(value: String) =
      EventData(mapOf(strings[2] to JsonPrimitive(value)))

    fun From(value: String) =
      EventData(mapOf(strings[6] to JsonPrimitive(value)))

    fun To(value: String) =
      EventData(mapOf(strings[5] to JsonPrimitive(value)))

    private val MASKS = intArrayOf(96, 74, 43, 42, 71, 101, 38)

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
        chars[0] = (chars[0].code xor 0x26).toChar()
      }
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (key xor MASKS[j % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
