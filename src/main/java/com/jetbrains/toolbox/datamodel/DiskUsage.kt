/*
 * Records the bytes used by old builds and by the download cache, plus a list of leftover IDE
 * directory entries, defaulting to zero and empty. toString joins these values with text from a
 * companion string table. The table is decoded once from two sequences of length-prefixed
 * character chunks using per-position XOR.
 */
package com.jetbrains.toolbox.datamodel

data class DiskUsage(
  val oldBuildsBytes: Long = 0L,
  val downloadCacheBytes: Long = 0L,
  val leftoverIDEDirectoryInfo: List<LeftoverIDEDirectoryInfo> = emptyList()
) {
  override fun toString(): String {
    // Places table slots 3, 1 and 0 ahead of the three fields, in declaration order.
    return "${strings[3]}$oldBuildsBytes${strings[1]}$downloadCacheBytes${strings[0]}$leftoverIDEDirectoryInfo"
  }
  companion object {
    // Decodes the string table: length-prefixed chunks of the first blob with key 4, then of the second blob with key 95
    private val strings: Array<String?> = kotlin.run {
      var blob = ""
      val table = arrayOfNulls<String>(5)
      var count = 0
      var offset = -1
      var length = blob.length
      var chunkLength = '\u001b'.code
      var key = 4
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        // A one-character chunk is XORed with 112 here and again in the loop, so with key 4 its
        // net XOR is 112 xor 4 xor 3 = 119.
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 112).toChar()
        }
        var index = 0
        while (index < chars.size) {
          // The seven masks cycle by index; with key 4 the character at index 1 is XORed with 4
          // xor 56 = 60.
          val mask = if (index % 7 == 0) 3 else if (index % 7 == 1) 56 else if (index % 7 == 2) 65 else if (index % 7 == 3) 20 else if (index % 7 == 4) 30 else if (index % 7 == 5) 83 else 112
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index += 1
        }
        table[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        // When the first blob's chunks run out, decoding restarts on the second blob with first
        // chunk length 25 and key 95. Setting lastBlob makes the next run-out end the loop.
        chunkLength = '\u0019'.code
        offset = -1
        key = 95
        lastBlob = true
      }
      table
    }

  }
}
