/*
 * Fills a ToolActionReinstall record with the id, product, stage, old and new builds, an
 * update-all flag and a result. The record's old and new fields receive oldBuild and newBuild, and
 * isUpdateAll is written to updateAll. Each invoke overwrites all seven fields with the values
 * captured at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionReinstall

internal class LogUpdateLocalToolLambda(private val id: Int, private val tool: String, private val stage: String, private val oldBuild: String, private val newBuild: String, private val isUpdateAll: Boolean, private val result: String
) : (ToolActionReinstall) -> Unit {
	override fun invoke(reinstall: ToolActionReinstall) {
		reinstall.id = id
		reinstall.product = tool
		reinstall.stage = stage
		reinstall.old = oldBuild
		reinstall.new = newBuild
		reinstall.updateAll = isUpdateAll
		reinstall.result = result
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedParamName: String = run {
			// decodeChars runs first and decryptString then works on the same array it returns,
			// XORing it in place.
			val decodedChars = decodeChars("")
			decryptString(114, decodedChars)
		}

		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor '9'.code).toChar()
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
							0 -> 73
							1 -> 72
							2 -> 75
							3 -> 34
							4 -> 3
							5 -> 22
							else -> 57
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
