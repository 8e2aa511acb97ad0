/*
 * Collects facts about the running host into a map and checks JSON requirement objects against it.
 * At construction the map takes the build version, the OS type, the kernel name and version, the
 * kernel version's first three components, the CPU architecture and the glibc version, each under
 * a key from the companion's string table, and caller overrides are then merged on top. Both check
 * methods end in the same Query evaluation over that map, and dump logs its contents. The
 * companion's init fills the string table when the class is loaded, so the table is ready before
 * any instance builds its map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(overrideCapabilities: Map<String, Any> = emptyMap()) {

	/**
	 * The `+ overrideCapabilities` merge lets any override replace the detected value for the same
	 * key, because map plus keeps the right-hand value.
	 */
	private val capabilities = buildMap<String, Any> {
		put(capabilityStrings[1], Version(Build.version))
		put(capabilityStrings[4], OS.type)
		put(capabilityStrings[10], OS.kernelName)
		// Kernel version components the host lacks are stored as an empty string rather than left
		// out, so with components [5, 15] the third entry is "".
		put(capabilityStrings[7], OS.kernelVersion.components.getOrNull(0) ?: "")
		put(capabilityStrings[0], OS.kernelVersion.components.getOrNull(1) ?: "")
		put(capabilityStrings[3], OS.kernelVersion.components.getOrNull(2) ?: "")
		put(capabilityStrings[2], OS.kernelVersion)
		put(capabilityStrings[5], OS.cpuArch)
		put(capabilityStrings[8], OS.glibcVersion)
	} + overrideCapabilities


	/**
	 * Each call builds a new Query over the same merged map, so several checks can run against one
	 * instance.
	 */
	fun checkCompatibilityIssues(requirements: JsonObject): List<String> {
		return Query(capabilities).evaluate(requirements)
	}

	/**
	 * A package without requirements is given an empty JsonObject and still passes through Query.
	 */
	fun checkCompatibilityIssues(feedItem: RemoteFeedItem): List<String> {
		val requirements = feedItem.`package`.requirements
			?: JsonObject(emptyMap())
		return checkCompatibilityIssues(requirements)
	}

	fun dump() {
		capabilities.forEach {
			// Logs one line per entry: the key, then table entry 6, then the value.
			Logger.info(it.key + capabilityStrings[6] + it.value)
		}
	}

	private companion object {
		val capabilityStrings: Array<String>

		@JvmStatic
        fun stringToChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 's'.code).toChar()
			}

			return chars
		}

        @JvmStatic
        inline fun decryptString(i: Int, chars: CharArray): String {

			for (num in chars.indices) {
				chars[num] = (chars[num].code xor (i xor when (num % 7) {
					0 -> 64
					1 -> 116
					2 -> 37
					3 -> 56
					4 -> 9
					5 -> 19
					else -> 115
				})).toChar()
			}
			return String(chars).intern()
		}

		// Decodes the string table: two length-prefixed segments, each with its own key
		init {

			val tempArray = Array<String>(13) {""}
			var tempIndex = 0
			var decryptedString = ""
			var chunkSize = decryptedString.length
			var currentPos = -1
			var keyLength = 16

			// The first chunk has a fixed length of 16, and every later chunk length is read from
			// the char code just before that chunk.
			var current = stringToChars(decryptedString.substring(++currentPos, currentPos + keyLength))
			var key = 28

			while (true) {
				tempArray[tempIndex++] = decryptString(key, current)
				currentPos += keyLength
				if (currentPos >= chunkSize) {
					break
				}
				keyLength = decryptedString[currentPos].code
				current = stringToChars(decryptedString.substring(++currentPos, currentPos + keyLength))
				key = 28
			}

			decryptedString = ""
			currentPos = -1
			chunkSize = decryptedString.length
			keyLength = 8

			current = stringToChars(decryptedString.substring(++currentPos, currentPos + keyLength))
			key = 121

			while(true) {
				tempArray[tempIndex++] = decryptString(key, current)
				currentPos += keyLength
				if (currentPos >= chunkSize) {
					break
				}
				keyLength = decryptedString[currentPos].code
				current = stringToChars(decryptedString.substring(++currentPos, currentPos + keyLength))
				key = 121
			}

			// Published only after both segments are read, so the table holds all entries
			// together.
			capabilityStrings = tempArray

		}

	}
}
