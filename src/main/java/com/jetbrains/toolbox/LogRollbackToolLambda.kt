/*
 * Fills a ToolActionFromTo record for a rollback with the tool, the result, and the builds moved
 * from and to. Unlike the other tool loggers here, it carries no id or stage. Each invoke
 * overwrites those four fields on the record it receives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

internal class LogRollbackToolLambda(private val tool: String, private val result: String, private val fromBuild: String, private val toBuild: String
) : (ToolActionFromTo) -> Unit {
	override fun invoke(to: ToolActionFromTo) {
		to.product = tool
		to.result = result
		to.from = fromBuild
		to.to = toBuild
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedParamName: String = run {
			val decodedChars = decodeChars("")
			decryptString(64, decodedChars)
		}

		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor '^'.code).toChar()
				chars[i] = decoded
			}
			return chars
		}

		// XORs every char with the key and a repeating seven-value pattern
		private fun decryptString(key: Int, chars: CharArray): String {
			// Chars are replaced in place from index 0 upward, and the finished array is copied
			// into a new String before interning.
			val length = chars.size
			var i = 0
			while (i < length) {
				val c = chars[i]
				val decoded = c.code xor (key xor when (i % 7) {
							0 -> 93
							1 -> 123
							2 -> 26
							3 -> 109
							4 -> 50
							5 -> 23
							else -> 94
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
