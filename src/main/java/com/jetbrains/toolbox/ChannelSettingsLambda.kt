/*
 * Copies a channel filter and an auto-install flag onto a ChannelSettings object each time an
 * instance is invoked, so an instance can be passed wherever a (ChannelSettings) -> Unit block is
 * expected. The filter is converted with toFilterInSettings on every call. The companion object
 * computes one private string at class initialization by passing the output of decodeChars
 * straight into decryptString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class ChannelSettingsLambda(private val filter: LocalApplicationsFilter, private val installAutomatically: Boolean
) : (ChannelSettings) -> Unit {
	override fun invoke(settings: ChannelSettings) {
		settings.filter = filter.toFilterInSettings()
		settings.installAutomatically = installAutomatically
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedParamName: String = run {
			val decodedChars = decodeChars("")
			decryptString(107, decodedChars)
		}

		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor 0x16).toChar()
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
				// The mask depends on i % 7, so positions 0, 7 and 14 share one mask, and each
				// char is overwritten in place.
				val decoded = c.code xor (key xor when (i % 7) {
							0 -> 55
							1 -> 45
							2 -> 96
							3 -> 71
							4 -> 95
							5 -> 86
							else -> 22
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
