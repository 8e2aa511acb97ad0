/*
 * Holds the four addresses of an OAuth login: the authorization URL, the token URL, a manual
 * redirect URI and an automatic redirect URI. The secondary constructor derives both endpoint URLs
 * by appending fixed suffixes from the string table to a base URL. Both constructors default the
 * redirect URIs from that table, and the automatic one is joined from four entries. equals,
 * hashCode and toString are written out by hand over the same four fields.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

data class JBAAuthUrls(
  val authUrl: String,
  val tokenUrl: String,
  val manualRedirectUri: String = strings[14],
  val redirectUri: String = sequenceOf(strings[11], strings[17], strings[21], strings[4]).joinToString(
    "")
) {
  companion object {
    /**
     * Filled once by the init block when the class loads, before any default argument can read it.
     */
    private lateinit var strings: Array<String>

    // Builds the string table from length-prefixed encoded chunks
    init {
      val decoded = arrayOfNulls<String>(25)
      var n = 0
      var text = ""
      var length = text.length
      var key = 7
      var i = -1
      outer@ while (true) {
        var xor = 94
        i++
        var subString = text.substring(i, i + key)
        var stage = -1
        while (true) {
          val value = decodeString(xor, scrambleChars(subString))
          if (stage == 0) {
            decoded[n++] = value
            i += key
            if (i >= length) {
              strings = decoded as Array<String>
              break@outer
            }
            key = text[i].code
          } else {
            decoded[n++] = value
            i += key
            if (i < length) {
              key = text[i].code
              continue@outer
            }
            text = ""
            length = text.length
            key = 5
            i = -1
          }
          xor = 41
          i++
          subString = text.substring(i, i + key)
          stage = 0
        }
      }
    }

    /**
     * Only a one-character chunk is altered, by a fixed XOR; longer chunks are returned unchanged
     * as char arrays.
     */
    private fun scrambleChars(key: String): CharArray {
      val i = key.toCharArray()
      if (i.size < 2) {
        i[0] = (i[0].code xor 50).toChar()
      }
      return i
    }

    /**
     * Each char is XORed in place with the key combined with a repeating seven-value mask chosen
     * by index modulo 7. The result is interned, and applying it twice with the same key gives
     * back the original.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      var xorKey: Int = 0
      var i = 0
      var n = chars.size
      while (i < n) {
        xorKey = when (i % 7) {
          0 -> 28
          1 -> 69
          2 -> 86
          3 -> 21
          4 -> 74
          5 -> 127
          else -> 50
        }
        chars[i] = (chars[i].code.xor(key.xor(xorKey))).toChar()
        ++i
      }
      return String(chars).intern()
    }
  }

  /**
   * The base URL is joined to each suffix with no separator added, so any slash must already be in
   * one of them.
   */
  constructor(
    baseUrl: String,
    manualRedirectUri: String = strings[19],
    redirectUri: String = sequenceOf(strings[20], strings[6], strings[3], strings[23]).joinToString("")
  ) : this(
    baseUrl + strings[12],
    baseUrl + strings[15],
    manualRedirectUri,
    redirectUri
  )

  /**
   * Interleaves table strings with the four field values in declaration order.
   */
  override fun toString(): String {
    return strings[9] + authUrl + strings[8] + tokenUrl + strings[1] + manualRedirectUri + strings[18] + redirectUri + ""
  }

  /**
   * Folds the fields in the same order with the usual 31 multiplier. A field added to equals must
   * be added here too, so that equal objects keep equal hashes.
   */
  override fun hashCode(): Int {
    var result = authUrl.hashCode()
    result = 31 * result + tokenUrl.hashCode()
    result = 31 * result + manualRedirectUri.hashCode()
    result = 31 * result + redirectUri.hashCode()
    return result
  }

  /**
   * Two instances are equal only when all four strings match; the identity check skips the
   * comparisons for the same object.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is JBAAuthUrls) return false

    if (authUrl != other.authUrl) return false
    if (tokenUrl != other.tokenUrl) return false
    if (manualRedirectUri != other.manualRedirectUri) return false
    if (redirectUri != other.redirectUri) return false

    return true
  }
}
