package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import compose.components.layout.Zebra
import compose.navigation.Navigator

import jewel.getUnit

import navigation.LocalNavigator

internal object KitchenSink44 {
	/**
	 * Decoded string constants.
	 */
	private var decodedStrings: Array<String> = emptyArray()

	/**
	 * Renders a column with a text, a spacer and a zebra layout that uses the current navigator.
	 *
	 * @param scope The row scope used to build the layout content.
	 */
	@Composable
	operator fun invoke(scope: RowScope) {
		val navigator: Navigator = LocalNavigator.current

		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			Text(
				text = decodedStrings[5]
			)
			Spacer(modifier = Modifier.height(height = getUnit(unit = 1)))
			Zebra(
				padding = getUnit(unit = 1),
				content = KitchenSink44Content1(navigator)
			)
		}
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
			charArray[0] = (charArray[0].code xor 4).toChar()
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
				0 -> 102
				3 -> 96
				2 -> 46
				1 -> 11
				4 -> 41
				5 -> 70
				else -> 4
			}
			encoded[loopIndex] = (encoded[loopIndex].code xor positionData).toChar()
			loopIndex++
		}
		return String(encoded).intern()
	}

	init {
		val strings = arrayOfNulls<String>(7)
		var count = 0
		var encoded = ""
		var length = encoded.length
		var segmentLength = 'J'.code
		var position = -1
		var seed = 7
		// The strings come from two encoded blocks, each decrypted with its own seed;
		// every segment after the first is preceded by its length character.
		while (true) {
			position++
			strings[count++] = decryptString(seed, toXorCharArray(encoded.substring(position, position + segmentLength)))
			position += segmentLength
			if (position < length) {
				segmentLength = encoded[position].code
				continue
			}
			if (seed == 120) {
				break
			}
			encoded = ""
			length = encoded.length
			segmentLength = 0x15
			position = -1
			seed = 120
		}
		decodedStrings = strings as Array<String>
	}
}
