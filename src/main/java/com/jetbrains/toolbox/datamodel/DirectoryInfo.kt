/*
 * Holds a directory's size with its last-modified and last-accessed instants. toString interleaves
 * the field values with entries from a string table. The companion object builds that table once,
 * at class initialization, by XOR-decoding character chunks.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant

data class DirectoryInfo(
  val size: Long,
  val lastModified: Instant,
  val lastAccessed: Instant
) {
  override fun toString(): String {
    // Places table slots 0, 5 and 1 before size, lastModified and lastAccessed; a null slot would
    // print as "null".
    return "${strings[0]}$size${strings[5]}$lastModified${strings[1]}$lastAccessed"
  }
  companion object {
    // Decodes the string table: length-prefixed chunks of the first blob with key 88, then of the second blob with key 55
    private val strings: Array<String?> = kotlin.run {
      var blob = ""
      val table = arrayOfNulls<String>(7)
      var count = 0
      var offset = -1
      var length = blob.length
      var chunkLength = '\u0013'.code
      var key = 88
      var lastBlob = false
      while (true) {
        // The character before each later chunk holds that chunk's length, so this increment steps
        // past it; the first chunk's length comes from the preset 19.
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 88).toChar()
        }
        var index = 0
        while (index < chars.size) {
          // Each character is XORed with key xor mask, and the mask repeats every 7 positions; at
          // index 0 of the first blob that is 88 xor 21 = 77.
          val mask = if (index % 7 == 0) 21 else if (index % 7 == 1) 30 else if (index % 7 == 2) 24 else if (index % 7 == 3) 75 else if (index % 7 == 4) 79 else if (index % 7 == 5) 73 else 88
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
        chunkLength = '\u000f'.code
        offset = -1
        key = 55
        lastBlob = true
      }
      table
    }

  }
}
