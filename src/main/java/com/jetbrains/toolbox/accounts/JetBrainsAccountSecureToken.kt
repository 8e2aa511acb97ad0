/*
 * Holds an account's OAuth2 token as a serializable value with snake_case JSON keys, and builds an
 * authorization header from the identity token. A full token comes from an OAuth2Token whose
 * fields are all set, while updateFrom merges a later, partial OAuth2Token into a new copy. The
 * header prefix comes from a string table the companion fills once.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSecureToken(
   @SerialName("access_token")
   override val accessToken: String,
   @SerialName("id_token")
   val idToken: String,
   @SerialName("refresh_token")
   override val refreshToken: String,
   val scope: String,
   @SerialName("token_type")
   override val tokenType: String,
   @SerialName("expires_at")
   override val expiresAt: Long
) : SecureAccountToken() {

   /**
    * Each field uses !!, so any null in the source token throws NullPointerException rather than
    * producing a partial token.
    */
   constructor(oAuth2Token: OAuth2Token) : this(
      accessToken = oAuth2Token.accessToken!!,
      idToken = oAuth2Token.idToken!!,
      refreshToken = oAuth2Token.refreshToken!!,
      scope = oAuth2Token.scope!!,
      tokenType = oAuth2Token.tokenType!!,
      expiresAt = oAuth2Token.expiresAt!!
   )

   /**
    * Returns a new instance where null fields keep their current values, so a response with only
    * accessToken and expiresAt keeps the other four.
    */
   fun updateFrom(token: OAuth2Token): JetBrainsAccountSecureToken {
      return this.copy(
         accessToken = token.accessToken ?: accessToken,
         idToken = token.idToken ?: idToken,
         refreshToken = token.refreshToken ?: refreshToken,
         scope = token.scope ?: scope,
         tokenType = token.tokenType ?: tokenType,
         expiresAt = token.expiresAt ?: expiresAt,
      )
   }

   override val authorizationHeader: String get() {
      // The header carries idToken, not accessToken.
      return strings[0] + idToken
   }

   companion object {
      // Packed string table, decoded once when the class is loaded.
      private val strings: Array<String?> = unpackStrings()

      private fun unpackStrings(): Array<String?> {
         val table = arrayOfNulls<String>(22)
         var count = 0
         var packed = ""
         var length = packed.length
         var chunk = 7
         var offset = -1
         var key = 95
         var lastPart = false
         // Each pass decodes one chunk whose length is read from the character just before it;
         // when the first source runs out, the loop switches to the second with its own key and
         // chunk size, and returns once that one ends too.
         while (true) {
            offset++
            table[count++] = decode(key, toChars(packed.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
               chunk = packed[offset].code
               continue
            }
            if (lastPart) {
               return table
            }
            packed = ""
            length = packed.length
            chunk = 12
            offset = -1
            key = 15
            lastPart = true
         }
      }

      private fun toChars(text: String): CharArray {
         val chars = text.toCharArray()
         // Only a one-character chunk gets this extra xor.
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
         }
         return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val mask = when (index % 7) {
               0 -> 26
               1 -> 36
               2 -> 19
               3 -> 16
               4 -> 20
               5 -> 64
               else -> 82
            }
            // The key is combined with a mask that cycles every seven positions.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
