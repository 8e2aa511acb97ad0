/*
 * Generates the per-request secrets of an OAuth authorization-code flow with PKCE: a random state
 * value, and a code verifier together with its S256 challenge. newCodeChallenge replaces
 * codeVerifier and returns the challenge derived from it, so the verifier held afterwards always
 * matches the last challenge handed out. newState likewise replaces state. Both fields are public
 * and mutable.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.util.sha256
import org.tinylog.kotlin.Logger
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class SecurityCodeProvider(var codeVerifier: String = "", var state: String = "") {

  companion object {
    private lateinit var strings: Array<String>

    // Builds the string table from length-prefixed encoded chunks
    init {
      val decoded = arrayOfNulls<String>(9)
      var n = 0
      var text = ""
      var length = text.length
      var key = '$'.code
      var i = -1
      outer@ while (true) {
        var xor = 121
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
          xor = 23
          i++
          subString = text.substring(i, i + key)
          stage = 0
        }
      }
    }

    /**
     * Only a chunk of exactly one character is changed, by a fixed XOR; longer chunks come back as
     * plain char arrays.
     */
    private fun scrambleChars(key: String): CharArray {
      val i = key.toCharArray()
      if (i.size < 2) {
        i[0] = (i[0].code xor 60).toChar()
      }
      return i
    }

    /**
     * Works in place: each char is XORed with the key combined with a seven-value mask picked by
     * position modulo 7. The result is interned, and running it twice with the same key restores
     * the input.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      var xorKey: Int = 0
      var i = 0
      var n = chars.size
      while (i < n) {
        xorKey = when (i % 7) {
          0 -> 67
          1 -> 100
          2 -> 19
          3 -> 68
          4 -> 87
          5 -> 126
          else -> 60
        }
        chars[i] = (chars[i].code.xor(key.xor(xorKey))).toChar()
        ++i
      }
      return String(chars).intern()
    }
  }

  fun newState() {
    Logger.debug(strings[4])
    state = generateState()
  }

  fun newCodeChallenge(): String {
    codeVerifier = generateCodeVerifier()
    // The challenge is the base64url form of the digest, with the trailing '=' padding stripped,
    // as the S256 method expects.
    val digest = sha256(codeVerifier.toByteArray(Charsets.UTF_8))
    return Base64.getUrlEncoder().encodeToString(digest).trimEnd('=')
  }

  private fun generateState(): String {
    return UUID.randomUUID().toString()
  }

  private fun generateCodeVerifier(): String {
    // 64 random bytes encode to 86 unpadded base64url characters, inside the 43–128 length PKCE
    // allows.
    val bytes = ByteArray(64)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  }
}
