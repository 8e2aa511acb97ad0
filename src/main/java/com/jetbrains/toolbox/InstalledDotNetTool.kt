/*
 * Records an installed tool: its path, vsVersion numbers, short name, hive and wave. toString
 * labels each field with text from a private table. The companion fills that table once at class
 * initialization. It reads two encoded sources whose chunks are each preceded by a length
 * character, and XOR-decodes each chunk into the next slot.
 */
package com.jetbrains.toolbox

import java.io.File

internal data class InstalledDotNetTool(
	val path: File,
	val vsVersion: Int,
	val vsVersionMinor: Int,
	val shortName: String,
	val hive: String,
	val wave: Int,
) {
	override fun toString(): String =
		"${decryptedStrings[11]}${path}${decryptedStrings[6]}${vsVersion}${decryptedStrings[7]}${vsVersionMinor}${decryptedStrings[4]}${shortName}${decryptedStrings[1]}${hive}${decryptedStrings[0]}${wave}"

	private companion object {
		private val decryptedStrings: Array<String>

		// Builds the string table from two encoded sources, each split into length-prefixed chunks.
		init {
			val strings = Array(12) { "" }
			var count = 0
			var source = ""
			var length = "".length
			var chunkLength = '\u0007'
			var offset = -1
			var key = 71
			var secondSource = false
			while (true) {
				offset++
				strings[count++] = decodeString(key, splitChars(source.substring(offset, offset + chunkLength.code)))
				offset += chunkLength.code
				if (offset < length) {
					// The character just after a chunk gives the next chunk's length.
					chunkLength = source[offset]
					continue
				}
				if (secondSource) {
					break
				}
				source = ""
				length = "".length
				// The second source starts with a fixed length of 4 and uses key 3 instead of 71.
				chunkLength = '\u0004'
				offset = -1
				key = 3
				secondSource = true
			}
			decryptedStrings = strings
		}

		private fun splitChars(s: String): CharArray {
			val cs = s.toCharArray()
			// A one-character chunk is first XORed with 0x6e.
			if (cs.size < 2) {
				cs[0] = (cs[0].code xor 0x6e).toChar()
			}
			return cs
		}

		private fun decodeString(key: Int, cs: CharArray): String {
			val length = cs.size
			var index = 0
			while (true) {
				if (length <= index) {
					// Interning returns the canonical instance, so equal decoded entries share one
					// string.
					return String(cs).intern()
				}
				val c = cs[index]
				// The mask repeats every seven characters; for example, index 9 uses the mask for
				// 9 % 7 = 2, which is 118.
				val mask = when (index % 7) {
					0 -> 112
					1 -> 62
					2 -> 118
					3 -> 10
					4 -> 111
					5 -> 96
					else -> 110
				}
				cs[index] = (c.code xor (key xor mask)).toChar()
				index++
			}
		}
	}
}
