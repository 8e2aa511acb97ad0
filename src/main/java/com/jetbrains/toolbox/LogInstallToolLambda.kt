/*
 * Writes an install event's id, product, stage, build and result onto a ToolActionInstall record
 * each time an instance is invoked, and tool from the constructor becomes the record's product.
 * The companion object computes one private string at class load, using decodeChars followed by
 * decryptString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionInstall

internal class LogInstallToolLambda(private val id: Int, private val tool: String, private val stage: String, private val build: String, private val result: String
) : (ToolActionInstall) -> Unit {
	override operator fun invoke(install: ToolActionInstall) {
		install.id = id
		install.product = tool
		install.stage = stage
		install.build = build
		install.result = result
	}

	@Suppress("UNUSED_PARAMETER")
	companion object {
		private val decodedParamName: String = run {
			val decodedChars = decodeChars("")
			decryptString(107, decodedChars)
		}

		/**
		 * toCharArray gives a fresh array, so the in-place change below never touches the source
		 * string.
		 */
		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor 'o'.code).toChar()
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
							0 -> '!'.code
							1 -> 98
							2 -> 1
							3 -> 30
							4 -> 104
							5 -> 45
							else -> 111
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
