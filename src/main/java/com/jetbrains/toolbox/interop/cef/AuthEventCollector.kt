/*
 * Reacts to authentication events as a flow collector. On login it logs the provider and account
 * id, shows an info notification naming the provider, and brings the window forward. On logout it
 * logs and notifies but leaves the window alone. Other event kinds are ignored. All fixed text
 * comes from a message table built once in the companion object and joined with the provider's
 * display name.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AuthEvent
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/**
 * emit runs once per event, in the order the collector receives them, and suspends only through
 * the calls it makes.
 */
internal class AuthEventCollector(
	private val notifications: Notifications,
	private val uiGlobalState: UIGlobalState
) : FlowCollector<AuthEvent> {

	override suspend fun emit(value: AuthEvent) {
		when (value) {
			is AuthEvent.LoggedIn -> {
				Logger.info(
					messages[3] + value.provider.displayName +
					messages[4] +
						value.account.id
				)
				notifications.showInfoMessage(messages[0] + value.provider.displayName)
				// Only login raises the window; logout does not call it.
				uiGlobalState.showWindow()
			}

			is AuthEvent.LoggedOut -> {
				Logger.info(
					messages[6] + value.provider.displayName +
					messages[5] +
						value.account.id
				)
				notifications.showInfoMessage(messages[1] + value.provider.displayName)
			}

			else -> Unit
		}
	}

	private companion object {
		// Unpacks the message table: each packed string holds length-prefixed chunks, decoded with its own key
		val messages: Array<String?> = run {
			// There are seven slots, and count advances once per decoded chunk, so the chunks must
			// total no more than seven.
			val result = arrayOfNulls<String>(7)
			var count = 0
			var packed = ""
			var packedLength = packed.length
			var chunkLength = 26
			var pos = -1
			outer@ while (true) {
				var key = 69
				pos++
				var chunk = packed.substring(pos, pos + chunkLength)
				// Stage -1 handles the first packed string with key 69; stage 0 handles the second
				// with key 25.
				var stage = -1
				while (true) {
					val decoded = decode(key, toChars(chunk))
					if (stage == 0) {
						result[count++] = decoded
						pos += chunkLength
						if (pos < packedLength) {
							// The character right after a chunk is its length prefix, read as a
							// character code.
							chunkLength = packed[pos].code
						} else {
							break@outer
						}
					} else {
						result[count++] = decoded
						pos += chunkLength
						if (pos < packedLength) {
							chunkLength = packed[pos].code
							continue@outer
						}
						// The first string is exhausted, so set up the second: reset the position
						// and start with a chunk length of 3.
						packed = ""
						packedLength = packed.length
						chunkLength = 3
						pos = -1
					}
					key = 25
					pos++
					chunk = packed.substring(pos, pos + chunkLength)
					stage = 0
				}
			}
			result
		}

		/**
		 * A one-character chunk gets an extra XOR with 0x7b before decode runs.
		 */
		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x7b).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The mask cycles every seven positions. For example, with key 69 at index 9, 9 %
				// 7 = 2, so the mask is 50 and the character is XORed with 69 xor 50 = 119.
				val mask = when (index % 7) {
					0 -> 95
					1 -> 106
					2 -> 50
					3 -> 107
					4 -> 8
					5 -> 40
					else -> 123
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			// Interning makes equal decoded strings share one instance.
			return String(chars).intern()
		}
	}
}
