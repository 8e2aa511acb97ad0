package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import jewel.Button

internal object KitchenSink47 {
	/**
	 * Decoded string constants.
	 */
	private var decodedStrings: Array<String> = emptyArray()

	/**
	 * A row containing a focused button.
	 */
	@Composable
	operator fun invoke(scope: RowScope) {
		Button(
			text = decodedStrings[1],
			focused = true,
			onClick = KitchenSink47Click()
		)
	}

	/**
	 * Converts a string to a character array, applying XOR scrambling for short strings.
	 *
	 * @param encoded The encoded string to scramble.
	 * @return The scrambled character array.
	 */
	private fun toXorCharArray(encoded: String): CharArray {
		val charArray: CharArray = encoded.toCharArray()
		if (charArray.size < 2) {
			charArray[0] = (charArray[0].code xor 0x21).toChar()
		}
		return charArray
	}

	/**
	 * Decrypts a string using positional XOR cipher with seed values.
	 *
	 * @param seed The seed value used for decryption.
	 * @param encoded The scrambled character array containing the encoded string.
	 * @return The decrypted string.
	 */
	private fun decryptString(seed: Int, encoded: CharArray): String {
		var positionData: Int
		var loopIndex = 0
		while (encoded.size > loopIndex) {
			positionData = seed xor when (loopIndex % 7) {
				0 -> 120
				3 -> 24
				2 -> 82
				1 -> 14
				4 -> 95
				5 -> 34
				else -> 33
			}
			encoded[loopIndex] = (encoded[loopIndex].code xor positionData).toChar()
			loopIndex++
		}
		return String(encoded).intern()
	}

	init {
		val strings = arrayOfNulls<String>(2)
		var count = 0
		val encoded = ""
		val length = encoded.length
		var segmentLength = 0x0b
		var position = -1
		// Every segment after the first is preceded by its length character.
		while (true) {
			position++
			strings[count++] = decryptString(28, toXorCharArray(encoded.substring(position, position + segmentLength)))
			position += segmentLength
			if (position >= length) {
				break
			}
			segmentLength = encoded[position].code
		}
		decodedStrings = strings as Array<String>
	}
}
