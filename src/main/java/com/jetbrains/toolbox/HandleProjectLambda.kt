/*
 * Fills an ExtensionProject record with the host, protocol and action captured at construction and
 * sets successful to false, overwriting those four fields on every call. As in the other classes
 * here, the companion object derives one private string when the class is first initialized,
 * running decodeChars and then decryptString on the same array.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

internal class HandleProjectLambda(private val host: String, private val protocol: String, private val action: String
) : (ExtensionProject) -> Unit {
	override fun invoke(project: ExtensionProject) {
		project.host = host
		project.protocol = protocol
		project.action = action
		project.successful = false
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedParamName: String = run {
			val decodedChars = decodeChars("")
			decryptString(101, decodedChars)
		}

		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor 'q'.code).toChar()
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
							0 -> 8
							1 -> 23
							2 -> 38
							3 -> 32
							4 -> 44
							5 -> 45
							else -> 113
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			// intern returns the JVM's canonical pooled instance for this text, not the fresh
			// String built from the array.
			return String(chars).intern()
		}
	}
}
