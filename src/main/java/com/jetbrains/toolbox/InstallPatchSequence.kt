/*
 * Pairs a local base item with the remote patches to apply to it, and reports their combined
 * download size and a debug text. The companion builds a private string table once. It walks two
 * encoded sources chunk by chunk and XOR-decodes each chunk into the next free slot.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class InstallPatchSequence(val baseItem: LocalFeedItem, val patches: List<RemotePatchItem>)  {
	val downloadSize: Long
		get() = patches.sumOf { it.size }
	fun toDebugString(): String =
		decryptedStrings[0] + baseItem + decryptedStrings[3] + patches + decryptedStrings[4]

	private companion object {
		private val decryptedStrings: Array<String>

		// Builds the string table from two encoded sources, each split into length-prefixed chunks.
		init {
			val strings = Array(9) { "" }
			var count = 0
			var source = ""
			var length = "".length
			var chunkLength = '\u0018'
			var offset = -1
			var key = 71
			var secondSource = false
			while (true) {
				// Steps past the length character so the chunk starts just after it.
				offset++
				strings[count++] = decodeString(key, splitChars(source.substring(offset, offset + chunkLength.code)))
				offset += chunkLength.code
				// A character left after the chunk gives the next chunk's length; otherwise this
				// source is finished.
				if (offset < length) {
					chunkLength = source[offset]
					continue
				}
				if (secondSource) {
					break
				}
				// Switches once to the second source, with its own first-chunk length and key 66.
				source = ""
				length = "".length
				chunkLength = '\u0007'
				offset = -1
				key = 66
				secondSource = true
			}
			decryptedStrings = strings
		}

		private fun splitChars(s: String): CharArray {
			val cs = s.toCharArray()
			// A one-character chunk gets an extra XOR with 0x34 before decoding.
			if (cs.size < 2) {
				cs[0] = (cs[0].code xor 0x34).toChar()
			}
			return cs
		}

		private fun decodeString(key: Int, cs: CharArray): String {
			val length = cs.size
			var index = 0
			while (true) {
				if (length <= index) {
					return String(cs).intern()
				}
				val c = cs[index]
				val mask = when (index % 7) {
					0 -> 54
					1 -> 6
					2 -> 107
					3 -> 64
					4 -> 11
					5 -> 61
					else -> 52
				}
				cs[index] = (c.code xor (key xor mask)).toChar()
				index++
			}
		}
	}
}
