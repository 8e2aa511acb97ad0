/*
 * Writes nine values describing a tool update onto a ToolActionUpdate record when invoked: the id,
 * product, stage, from and to builds, the update-all and auto-update flags, the result and patch
 * details. The constructor parameter patch is stored in the record's patchDetails field. Like the
 * other loggers, it only sets fields and returns Unit.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUpdate

internal class LogUpdateToolLambda(private val id: Int, private val tool: String, private val stage: String, private val fromBuild: String, private val toBuild: String, private val isUpdateAll: Boolean, private val isAutoUpdate: Boolean, private val result: String, private val patch: String
) : (ToolActionUpdate) -> Unit {
	override fun invoke(update: ToolActionUpdate) {
		update.id = id
		update.product = tool
		update.stage = stage
		update.from = fromBuild
		update.to = toBuild
		update.isUpdateAll = isUpdateAll
		update.isAutoUpdate = isAutoUpdate
		update.result = result
		update.patchDetails = patch
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedParamName: String = run {
			val decodedChars = decodeChars("")
			decryptString(86, decodedChars)
		}

		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor 'm'.code).toChar()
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
				// With key 86, every mask is 86 xor one of seven table entries, chosen by i % 7,
				// so the mask sequence repeats every seven chars.
				val decoded = c.code xor (key xor when (i % 7) {
							0 -> 103
							1 -> 15
							2 -> 14
							3 -> 117
							4 -> 55
							5 -> 118
							else -> 109
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
