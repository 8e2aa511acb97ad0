/*
 * Holds the SSL socket factory and trust manager as a pair, and the data class derives equality,
 * hashing and copy from them. The companion fills a six-entry string table when the class loads,
 * and toString joins entries 0 and 4 with the two components.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(val socketFactory: SSLSocketFactory, val trustManager: X509TrustManager) {
	private companion object {
		val certificateStrings: Array<String>

        @JvmStatic
        fun stringToChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 'u'.code).toChar()
			}

			return chars
		}

		@JvmStatic
        fun decryptString(i: Int, chars: CharArray): String {
			for (num in chars.indices) {
				chars[num] = (chars[num].code xor (i xor when (num % 7) {
					0 -> 116
					1 -> 23
					2 -> 86
					3 -> 3
					4 -> 46
					5 -> 113
					else -> 117
				})).toChar()
			}
			return String(chars).intern()
		}

		// Decodes the string table: two length-prefixed segments, each with its own key
		init {

			val tempArray = Array<String>(6) {""}
			var tempIndex = 0
			var decryptedString = ""
			var chunkSize = decryptedString.length
			var currentPos = -1
			// The first segment starts with a 40-char chunk under key 107, and each later chunk
			// length comes from the char code at the current position.
			var keyLength = 40
			var current = stringToChars(decryptedString.substring(++currentPos, currentPos + keyLength))
			var key = 107

			while (true) {
				tempArray[tempIndex++] = decryptString(key, current)
				currentPos += keyLength
				if (currentPos >= chunkSize) {
					break
				}
				keyLength = decryptedString[currentPos].code
				current = stringToChars(decryptedString.substring(++currentPos, currentPos + keyLength))
				key = 107
			}

			decryptedString = ""
			// The second segment keeps its own position and length counters, starts with a 15-char
			// chunk and uses key 12.
			var currentPosition = -1
			var chunkSIze = decryptedString.length
			keyLength = 15
			current = stringToChars(decryptedString.substring(++currentPosition, currentPosition + keyLength))
			key = 12

			while(true) {
				tempArray[tempIndex++] = decryptString(key, current)
				currentPosition += keyLength
				if (currentPosition >= chunkSIze) {
					break
				}
				keyLength = decryptedString[currentPosition].code
				current = stringToChars(decryptedString.substring(++currentPosition, currentPosition + keyLength))
				key = 12
			}

			certificateStrings = tempArray

		}
	}

	/**
	 * Puts entry 0 before the socket factory and entry 4 between it and the trust manager.
	 */
	override fun toString(): String = certificateStrings[0]+socketFactory+certificateStrings[4]+trustManager+""
}
