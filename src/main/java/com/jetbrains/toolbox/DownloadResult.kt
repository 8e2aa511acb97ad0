package com.jetbrains.toolbox

/**
 * Outcome of a download attempt.
 */
sealed class DownloadResult {
  abstract val isSuccessful: Boolean

  /**
   * The content did not have to be downloaded.
   */
  object NotModified : DownloadResult() {
    override val isSuccessful: Boolean = true

    private val xorChars = intArrayOf(9, 93, 10, 105, 112, 53, 49)

    private val notModifiedText: String = decode(98, prepare(""))

    override fun toString(): String = notModifiedText

    private fun prepare(text: String): CharArray {
      val array = text.toCharArray()
      if (array.size < 2) array[0] = (array[0].code xor 0x31).toChar()
      return array
    }

    // Each char is xored with the key and a value from the repeating table
    private fun decode(key: Int, array: CharArray): String {
      for (i in array.indices) {
        array[i] = (array[i].code xor (key xor xorChars[i % 7])).toChar()
      }
      return String(array).intern()
    }
  }

  /**
   * The download was cancelled.
   */
  object Cancelled : DownloadResult() {
    override val isSuccessful: Boolean = false

    private val xorChars = intArrayOf(65, 51, 45, 42, 51, 3, 2)

    private val cancelledText: String = decode(39, prepare(""))

    override fun toString(): String = cancelledText

    private fun prepare(text: String): CharArray {
      val array = text.toCharArray()
      if (array.size < 2) array[0] = (array[0].code xor 2).toChar()
      return array
    }

    // Each char is xored with the key and a value from the repeating table
    private fun decode(key: Int, array: CharArray): String {
      for (i in array.indices) {
        array[i] = (array[i].code xor (key xor xorChars[i % 7])).toChar()
      }
      return String(array).intern()
    }
  }

  /**
   * The download was successful. Holds the header values received with it and the size of the downloaded file.
   */
  data class Downloaded(
    val supportRanges: Boolean?,
    val lastModified: String?,
    val eTag: String?,
    val contentRange: String?,
    val contentType: String?,
    val downloadedSize: Long,
  ) : DownloadResult() {
    override val isSuccessful: Boolean = true

    override fun toString(): String = buildString {
      append(fragments[1])
      append(supportRanges)
      append(fragments[2])
      append(lastModified)
      append(fragments[5])
      append(eTag)
      append(fragments[3])
      append(contentRange)
      append(fragments[0])
      append(contentType)
      append(fragments[4])
      append(downloadedSize)
      append("")
    }

    companion object {
      private val xorChars = intArrayOf(17, 112, 2, 44, 118, 88, 20)

      // Two packed strings; each chunk is preceded by a char holding its length
      private val fragments: Array<String> = run {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 14
        var index = -1
        var key = 89
        var secondPart = false
        while (true) {
          index++
          result[count++] = decode(key, prepare(packed.substring(index, index + chunkLength)))
          index += chunkLength
          if (index < length) {
            chunkLength = packed[index].code
            continue
          }
          if (secondPart) break
          packed = ""
          length = packed.length
          chunkLength = 17
          index = -1
          key = 22
          secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
      }

      private fun prepare(text: String): CharArray {
        val array = text.toCharArray()
        if (array.size < 2) array[0] = (array[0].code xor 0x14).toChar()
        return array
      }

      // Each char is xored with the key and a value from the repeating table
      private fun decode(key: Int, array: CharArray): String {
        for (i in array.indices) {
          array[i] = (array[i].code xor (key xor xorChars[i % 7])).toChar()
        }
        return String(array).intern()
      }
    }
  }

  /**
   * The download failed. When [hasHeaders] is set, [lastModified] and [eTag] hold the header values received.
   *
   * @property error description of the failure
   */
  data class Failed(
    val error: String,
    val hasHeaders: Boolean = false,
    val lastModified: String? = null,
    val eTag: String? = null,
  ) : DownloadResult() {
    override val isSuccessful: Boolean = false

    override fun toString(): String = buildString {
      append(fragments[2])
      append(error)
      append(fragments[1])
      append(hasHeaders)
      append(fragments[3])
      append(lastModified)
      append(fragments[4])
      append(eTag)
      append("")
    }

    companion object {
      private val xorChars = intArrayOf(69, 19, 59, 82, 101, 22, 36)

      // Two packed strings; each chunk is preceded by a char holding its length
      private val fragments: Array<String> = run {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 5
        var index = -1
        var key = 123
        var secondPart = false
        while (true) {
          index++
          result[count++] = decode(key, prepare(packed.substring(index, index + chunkLength)))
          index += chunkLength
          if (index < length) {
            chunkLength = packed[index].code
            continue
          }
          if (secondPart) break
          packed = ""
          length = packed.length
          chunkLength = 7
          index = -1
          key = 92
          secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
      }

      private fun prepare(text: String): CharArray {
        val array = text.toCharArray()
        if (array.size < 2) array[0] = (array[0].code xor 0x24).toChar()
        return array
      }

      // Each char is xored with the key and a value from the repeating table
      private fun decode(key: Int, array: CharArray): String {
        for (i in array.indices) {
          array[i] = (array[i].code xor (key xor xorChars[i % 7])).toChar()
        }
        return String(array).intern()
      }
    }
  }

  /**
   * No connection could be made.
   *
   * @property isProxyAuthenticationError whether [error] equals the message of a failed proxy authentication
   */
  data class NotConnected(
    val error: String,
  ) : DownloadResult() {
    override val isSuccessful: Boolean = false

    val isProxyAuthenticationError: Boolean
      get() = error == fragments[0]

    override fun toString(): String = buildString {
      append(fragments[2])
      append(error)
      append("")
    }

    companion object {
      private val xorChars = intArrayOf(100, 89, 15, 19, 98, 107, 125)

      // Two packed strings; each chunk is preceded by a char holding its length
      private val fragments: Array<String> = run {
        val result = arrayOfNulls<String>(4)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 33
        var index = -1
        var key = 116
        var secondPart = false
        while (true) {
          index++
          result[count++] = decode(key, prepare(packed.substring(index, index + chunkLength)))
          index += chunkLength
          if (index < length) {
            chunkLength = packed[index].code
            continue
          }
          if (secondPart) break
          packed = ""
          length = packed.length
          chunkLength = 19
          index = -1
          key = 84
          secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
      }

      private fun prepare(text: String): CharArray {
        val array = text.toCharArray()
        if (array.size < 2) array[0] = (array[0].code xor 0x7d).toChar()
        return array
      }

      // Each char is xored with the key and a value from the repeating table
      private fun decode(key: Int, array: CharArray): String {
        for (i in array.indices) {
          array[i] = (array[i].code xor (key xor xorChars[i % 7])).toChar()
        }
        return String(array).intern()
      }
    }
  }
}
