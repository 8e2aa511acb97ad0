/*
 * Records a host on an Extension entry each time an instance is invoked, and always writes
 * successful = false, whatever the entry held before. The companion object derives one private
 * string when the class is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension

internal class HandleExtensionLambda(private val host: String) : (Extension) -> Unit {
	override fun invoke(extension: Extension) {
		extension.host = host
		extension.successful = false
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedParamName: String = run {
			val decodedChars = decodeChars("")
			decryptString(112, decodedChars)
		}

		/**
		 * Only arrays shorter than two chars are altered: the first char is XORed with the code of
		 * 'w', and a longer array is returned as is.
		 */
		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor 'w'.code).toChar()
				chars[i] = decoded
			}
			return chars
		}

		// XORs every char with the key and a repeating seven-value pattern
		private fun decryptString(key: Int, chars: CharArray): String {
			val length = chars.size
			var i = 0
			while (i < length) {
				val c = chars[i]
				val decoded = c.code xor (key xor when (i % 7) {
							0 -> 29
							1 -> 69
							2 -> 16
							3 -> 77
							4 -> 21
							5 -> 61
							else -> 119
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
