package com.jetbrains.toolbox

data class FeedDownloadStatus(var successful: Boolean = false, var suppressError: Boolean = false) {
  override fun toString() = strings[1] + successful + strings[0] + suppressError

  companion object {
    private val strings: Array<String> =
      unpackStrings("", 16, 77, 0x3a, intArrayOf(13, 69, 71, 38, 32, 46, 58)).toTypedArray()

    /*
     * Decodes a packed string table: the first segment has the given length, every following one
     * is prefixed by a char holding its length; each char is masked with the key and a 7-step pattern
     */
    private fun unpackStrings(
      packed: String,
      firstLength: Int,
      key: Int,
      shortMask: Int,
      masks: IntArray
    ): MutableList<String> {
      val result = mutableListOf<String>()
      var length = firstLength
      var start = 0
      while (true) {
        val chars = packed.substring(start, start + length).toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor shortMask).toChar()
        }
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
        }
        result.add(String(chars).intern())
        start += length
        if (start >= packed.length) {
          break
        }
        length = packed[start].code
        start++
      }
      return result
    }
  }
}
