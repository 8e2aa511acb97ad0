/*
 * Builds a fixed table of strings once, on first access to the object, by splitting packed text
 * into segments and transforming each segment's chars with a key and a position-based value. The
 * getters expose table entries as OAuth client settings, URLs and scopes. Each getter reads the
 * shared array at a fixed index, so the order of the unpack calls decides which value each
 * property returns.
 */
package com.jetbrains.toolbox.accounts.oauth.space

object SpaceAccountConstants {
  /**
   * The two unpack calls append in order, so every entry from the second call comes after all
   * entries of the first, and the getters' indices depend on that.
   */
  private val encryptedConstants: Array<String> = ArrayList<String>().also {
    unpack("", 19, 101, it)
    unpack("", 2, 12, it)
  }.toTypedArray()

  // The first segment has the given length, every later one is preceded by a char holding its length
  private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    var index = 0
    while (true) {
      into.add(decryptString(key, prepareChars(packed.substring(index, index + length))))
      index += length
      if (index >= packed.length) return
      // The char after a segment holds the next segment's length as its code; code 5 means the
      // next five chars form one entry.
      length = packed[index].code
      index++
    }
  }

  private fun prepareChars(value: String): CharArray {
    val charArray = value.toCharArray()
    // Single-char segments get one extra xor with 0x60 before the per-position transform.
    if (charArray.size < 2) {
      charArray[0] = (charArray[0].code xor 0x60).toChar()
    }
    return charArray
  }

  private fun decryptString(key: Int, charArray: CharArray): String {
      for (i in charArray.indices) {
        val indexMod7 = i % 7
        val value1 = when (indexMod7) {
          0 -> 48
          1 -> 124
          2 -> 15
          3 -> 107
          4 -> 54
          5 -> 18
          else -> 96
        }
        // Each char is xored with the key xor a value that cycles every seven positions; with key
        // 101 at position 1 that is 101 xor 124 = 25.
        val value2 = charArray[i].code xor (key xor value1)
        charArray[i] = value2.toChar()
      }
      return String(charArray).intern()
    }
  val SPACE_OAUTH_CLIENT_ID: String
    get() = encryptedConstants[7]
  val SPACE_OAUTH_SECRET: String
    get() = encryptedConstants[4]
  val SPACE_PROFILE_INFO_URL: String
    get() = encryptedConstants[5]
  val SPACE_ORGANIZATION_INFO_URL: String
    get() = encryptedConstants[1]
  val SPACE_AVATAR_URL: String
    get() = encryptedConstants[6]
  val SPACE_OAUTH_REDIRECT_URI: String
    get() = encryptedConstants[3]
  /**
   * A new list is built from entries 0 and 2 on every access.
   */
  val SPACE_OAUTH_SCOPES: List<String>
    get() = sequenceOf(encryptedConstants[0], encryptedConstants[2]).toList()
  }
