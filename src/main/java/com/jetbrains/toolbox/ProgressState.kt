/*
 * Holds one snapshot of an action's progress: its title, progress type, total step count, cancel
 * flags, optional error and finished flag. The companion object fills a string table once when the
 * class loads, and toString joins those entries with the field values. The equals and hashCode
 * methods read all seven fields in the same order, so two states that are equal always give the
 * same hash.
 */
package com.jetbrains.toolbox

/**
 * Only title and totalSteps are required; a new state defaults to type NORMAL, cancelable, not
 * canceled, no error and not finished.
 */
public data class ProgressState public constructor(
    public val title: String,
    public val type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    public val totalSteps: Long,
    public val isCancelable: Boolean = true,
    public val isCanceled: Boolean = false,
    public val error: String? = null,
    public val isFinished: Boolean = false
) {
  public companion object {
    /**
     * The init block writes this table, and toString reads entries 0, 1, 7, 8, 2, 6 and 3 from it.
     */
    private val strings: Array<String>

    // Single-character chunks get an extra xor before decoding.
    private fun toChars(text: String): CharArray {
      // toCharArray returns a new array, so decode can overwrite it in place.
      val chars: CharArray = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 22).toChar()
      }
      return chars
    }

    // Xors each char with the key and a 7-entry rotating mask.
    private fun decode(key: Int, chars: CharArray): String {
      var index: Int = 0
      while (index < chars.size) {
        // The mask repeats every seven characters; at index 9, 9 % 7 = 2 gives mask 95, so with
        // key 41 the character is xored with 41 xor 95 = 118.
        val mask: Int = when (index % 7) {
          0 -> 50
          1 -> 54
          2 -> 95
          3 -> 18
          4 -> 91
          5 -> 56
          else -> 22
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index = index + 1
      }
      return String(chars).intern()
    }

    // Builds the string table from two length-prefixed chunk sequences, the first decoded with key 41, the second with key 42.
    init {
      val decoded: Array<String?> = arrayOfNulls(11)
      var count: Int = 0
      var data: String = ""
      var length: Int = data.length
      var chunkLength: Int = 20
      // Starting at -1 makes the first increment land on 0; after that, each increment skips the
      // length character that comes before each chunk.
      var offset: Int = -1
      var key: Int = 41
      var secondPart: Boolean = false
      while (true) {
        offset = offset + 1
        decoded[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
        offset = offset + chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        // The loop runs over the second sequence once, then stops.
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = 5
        offset = -1
        key = 42
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }
  }

  public override fun toString(): String {
    // A null error is printed as "null" here.
    return strings[0] + title + strings[1] + type + strings[7] + totalSteps + strings[8] + isCancelable + strings[2] + isCanceled + strings[6] + error + strings[3] + isFinished + ""
  }

  public override fun hashCode(): Int {
    var result: Int
    result = title.hashCode()
    result = (31 * result + type.hashCode())
    result = (31 * result + totalSteps.hashCode())
    // Booleans add 1 or 0, and a null error adds 0.
    result = (31 * result + (if (isCancelable) 1 else 0))
    result = (31 * result + (if (isCanceled) 1 else 0))
    result = (31 * result + (error?.hashCode() ?: 0))
    result = (31 * result + (if (isFinished) 1 else 0))
    return result
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ProgressState) return false
    val state: ProgressState = other
    if (title != state.title) return false
    if (type != state.type) return false
    if (totalSteps != state.totalSteps) return false
    if (isCancelable != state.isCancelable) return false
    if (isCanceled != state.isCanceled) return false
    // Using == means two null errors count as equal.
    if (error != state.error) return false
    if (isFinished != state.isFinished) return false
    return true
  }
}
