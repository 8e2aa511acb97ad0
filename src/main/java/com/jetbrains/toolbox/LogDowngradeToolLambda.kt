/*
 * Copies six values captured at construction onto a ToolActionWithProgressFromTo record when
 * invoked: an id, the tool, a stage, the source and target builds, and a result. The constructor's
 * fromBuild and toBuild go into the record's from and to fields, and tool goes into product.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionWithProgressFromTo

internal class LogDowngradeToolLambda(private val id: Int, private val tool: String, private val stage: String, private val fromBuild: String, private val toBuild: String, private val result: String
) : (ToolActionWithProgressFromTo) -> Unit {
	override fun invoke(to: ToolActionWithProgressFromTo) {
		to.id = id
		to.product = tool
		to.stage = stage
		to.from = fromBuild
		to.to = toBuild
		to.result = result
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedParamName: String = run {
			val decodedChars = decodeChars("")
			decryptString(126, decodedChars)
		}

		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor '<'.code).toChar()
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
				// Each position is XORed with key xor the table entry for i % 7, so position 8,
				// for example, uses the same entry as position 1.
				val decoded = c.code xor (key xor when (i % 7) {
							0 -> 8
							1 -> 96
							2 -> 34
							3 -> 123
							4 -> 127
							5 -> 104
							else -> 60
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
