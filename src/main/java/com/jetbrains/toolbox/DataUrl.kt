package com.jetbrains.toolbox

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Implementation of the data URL scheme.
 */
data class DataUrl(val mediaType: String, val isBase64: Boolean, val data: String) {
	companion object {
		/** String table of the class, decoded once when the class is loaded. */
		private val strings: Array<String?> = decodeStrings()
		private val dataUrlRegex: Pattern = Pattern.compile(strings[10]!!)

		/**
		 * Parses a data URL. If the URL is malformed will return `null`.
		 */
		fun fromString(str: String): DataUrl? {
			val matcher: Matcher = dataUrlRegex.matcher(str)
			return (if (!matcher.matches()) null else DataUrl(
				matcher.group(1),
				matcher.group(2).length > 0,
				matcher.group(3)
			))
		}

		// The table is stored as two encoded blocks; each entry is prefixed by its length.
		private fun decodeStrings(): Array<String?> {
			val strings = arrayOfNulls<String>(12)
			var stringsIndex = 0
			var str = ""
			var endIndex = str.length
			var key = 38
			var i = -1
			var size = 50
			while (true) {
				i = i + 1
				strings[stringsIndex++] = decodeString(key, decodeChars(str.substring(i, i + size)))
				i += size
				if (i < endIndex) {
					size = str[i].code
					continue
				}
				if (key == 31) {
					break
				}
				str = ""
				endIndex = str.length
				key = 31
				size = 31
				i = -1
			}
			return strings
		}

		private fun decodeChars(str: String): CharArray {
			val chars: CharArray = str.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x7d).toChar();
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String {
			val size = chars.size
			var i = 0
			while (true) {
				if (size <= i) {
					val v: String = String(chars)
					val internedString: String = v.intern()
					return internedString
				}
				val currChar = chars[i]
				val specialMask =
					when (i % 7) {
						0 -> 2
						1 -> 47
						2 -> 99
						3 -> 35
						4 -> 101
						5 -> 103
						else -> 125
					}
				chars[i] = (currChar.code xor (key xor specialMask)).toChar()
				i++
			}
		}
	}
	fun rawData(): ByteArray {
		return if (!isBase64) URLDecoder.decode(data, StandardCharsets.UTF_8).toByteArray(StandardCharsets.UTF_8) else try {
			Base64.getUrlDecoder().decode(data)
		} catch (failedWithUrl: IllegalArgumentException) {
			Base64.getDecoder().decode(data)
		}

	}
}
