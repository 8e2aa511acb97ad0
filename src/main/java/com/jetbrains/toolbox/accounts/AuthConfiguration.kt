/*
 * Defines a data class of read-only authorization settings: request parameters, endpoints and
 * options. Three defaults for the code challenge and verifier fields are read by index from a
 * string table. The companion fills that table once, when the class is initialized, by
 * XOR-transforming packed character data.
 */
package com.jetbrains.toolbox.accounts

data class AuthConfiguration(
  val authParams: Map<String, String>,
  val tokenParams: Map<String, String>,
  val authUrl: String,
  val redirectUrl: String? = null,
  val tokenUrl: String,
  val manual: Boolean = false,
  val baseUrl: String,
  val authHeader: String? = null,
  val codeChallengeParamName: String = strings[1],
  val codeChallengeMethod: String? = strings[24],
  val verifierParamName: String = strings[8],
  val contentType: RefreshConfiguration.ContentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED
) {
  companion object {
    private val strings: Array<String> = decodeTable()

    // Builds the string table from two packed blocks: the first decoded with key 12, the second with key 59
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(31)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 29
      var pos = -1
      var key = 12
      var secondBlock = false
      while (true) {
        pos++
        table[count++] = decodeString(key, prepareKey(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].toInt()
          continue
        }
        // When the first block runs out, the loop restarts on the second block with its own
        // starting length and key. It stops once the second block also ends.
        if (secondBlock) break
        data = ""
        length = data.length
        chunk = 17
        pos = -1
        key = 59
        secondBlock = true
      }
      return table as Array<String>
    }

    private fun prepareKey(s: String): CharArray {
      val n = s.toCharArray()
      if (n.size < 2) n[0] = (0x1a xor n[0].toInt()).toChar()
      return n
    }

    private fun decodeString(i: Int, n: CharArray): String {
      var j = 0
      while (j < n.size) {
        // The mask repeats every 7 positions. For example, with key 12, index 8 gives 8 % 7 = 1,
        // so that character is XORed with 12 and then with 10.
        n[j] = (n[j].toInt() xor i xor when (j % 7) {
          0 -> 87
          1 -> 10
          2 -> 7
          3 -> 17
          4 -> 106
          5 -> 71
          else -> 26
        }).toChar()
        j++
      }
      return java.lang.String(n).intern()
    }
  }
}
