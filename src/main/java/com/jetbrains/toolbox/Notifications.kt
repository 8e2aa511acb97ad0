/*
 * Declares the notification contract the app uses: suspending calls for info and error messages,
 * plus plain calls for an update count and for progress. The companion's factory picks one
 * implementation from OS checks. Its string table is decoded once, when the companion initialises,
 * and defaultTitle reads entry 1 of it lazily.
 */
package com.jetbrains.toolbox

interface Notifications {

  suspend fun showInfoMessage(message: String)
  suspend fun showErrorMessage(message: String)
  fun setUpdatesCount(count: Long)
  fun setProgress(progress: ProgressData)

  companion object {

    private val STRINGS: Array<String> = decodeStrings()

    val defaultTitle: String by lazy { STRINGS[1] }

    fun create(uiGlobalState: UIGlobalState): Notifications {
      // Checks run in order and the first true one wins. Any OS that matches none of them gets
      // LoggingNotifications, and only the Windows variant receives uiGlobalState.
      return when {
        OS.isLinux -> NotificationsLinux()
        OS.isWindows -> NotificationsWindows(uiGlobalState)
        OS.isMac -> NotificationsMac()
        else -> LoggingNotifications()
      }
    }

    // Decodes the length-prefixed, XOR-encoded string table.
    private fun decodeStrings(): Array<String> {
      val strings = ArrayList<String>()
      readBlock("", 13, 23, strings)
      return strings.toTypedArray()
    }

    // Reads the blob as a chain of segments. The first segment's length is given; after it, the
    // code of the next character is the next segment's length, and that character is skipped. With
    // firstLength 13 it takes characters 0 to 12, reads the length at 13 and starts the next
    // segment at 14.
    private fun readBlock(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var position = -1
      while (true) {
        position++
        out.add(decode(key, blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) return
        length = blob[position].code
      }
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      // Single-character entries get an extra XOR before the shared pass.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x42).toChar()
      }
      for (index in chars.indices) {
        // The salt cycles with index mod 7 and is combined with the key. Index 8 gives 8 % 7 = 1,
        // salt 81, and with key 23 the mask is 23 xor 81 = 70.
        val salt = when (index % 7) {
          0 -> 41
          1 -> 81
          2 -> 36
          3 -> 43
          4 -> 7
          5 -> 88
          else -> 66
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
