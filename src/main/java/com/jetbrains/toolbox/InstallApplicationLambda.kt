/*
 * Runs as a suspending block on a CoroutineScope and, when invoked, records in the manager's
 * storage that the remote entry's root tool is installed. The scope argument is not read. The work
 * is a single setToolFreshness call, keyed by the root item's application type and launch date,
 * with Freshness.Installed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.Freshness
import kotlinx.coroutines.CoroutineScope

internal class InstallApplicationLambda(private val remote: ApplicationManagerModelRemoteEntry?, private val manager1: ApplicationManagerImpl
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// remote is nullable in the constructor but must be set before invoke, since !! throws
		// NullPointerException when it is null.
		val rootItem = remote!!.rootItem
		manager1.storageManager.setToolFreshness(rootItem.applicationType, rootItem.launchDate, Freshness.Installed)
	}

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private val decodedErrorMessage: String = run {
			val decodedChars = decodeChars("")
			decryptString(66, decodedChars)
		}

		private fun decodeChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				val i = 0
				val c = chars[i]
				val decoded = (c.code xor '!'.code).toChar()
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
							0 -> 109
							1 -> 11
							2 -> 15
							3 -> 34
							4 -> 82
							5 -> 119
							else -> '!'.code
						}
						)
				chars[i] = decoded.toChar()
				++i
			}

			return String(chars).intern()
		}
	}
}
