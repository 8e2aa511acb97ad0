/*
 * Models a version string as a list of parts, split by a regex taken from a decoded string table,
 * and orders versions part by part. compareTo pairs up both part lists, returns the first nonzero
 * part comparison, and otherwise lets the version with more parts sort higher. Equality and
 * hashing use only the raw string. The companion builds the string table before the regex.
 */
package com.jetbrains.toolbox.datamodel

/**
 * Compares two versions.
 *
 * @property asString string representation of the version
 */
class Version(val asString: String): Comparable<Version> {
    val components =  parseVersion(asString)

    override fun compareTo(other: Version): Int {
        components.zip(other.components, VersionPart::compareTo).forEach {
            if (it != 0) return it
        }

        // If one version yields two parts and the other three, all paired parts equal, this
        // returns 2 - 3 = -1, so the shorter sorts first.
        return components.size - other.components.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        else if (javaClass != other?.javaClass) return false

        else if ( asString != (other as Version).asString ) return false

        return true
    }

    fun majorVersion(): String {
        // Splits on '.' directly rather than with versionRegex, so the result can differ from the
        // first parsed component.
        return asString.split('.').first()
    }

    override fun hashCode(): Int {
        return asString.hashCode()
    }

    override fun toString() = asString

    private fun parseVersion(v: String): List<VersionPart> {
        return versionRegex.split(v).map(VersionPart::from)
    }

    companion object {
        private val strings: List<String> = decodeStrings()

        private val versionRegex = Regex(strings[2])

        /**
         * Must stay after versionRegex, because constructing a Version parses it with that regex.
         */
        val ZERO = Version("")

        // Each encoded blob holds length-prefixed chunks, every chunk decoded with the blob's key.
        private fun decodeStrings(): List<String> {
            val decoded = ArrayList<String>(4)
            decodeChunks("", 'L'.code, 79, decoded)
            decodeChunks("", 0x10, 123, decoded)
            return decoded
        }

        private fun decodeChunks(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = -1
            while (true) {
                // The first increment skips the prefix character, and later increments skip each
                // chunk's length character.
                pos++
                out.add(decodeString(key, prepareChars(blob.substring(pos, pos + length))))
                pos += length
                if (pos >= blob.length) return
                length = blob[pos].code
            }
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x6d).toChar()
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 55
                    1 -> 95
                    2 -> 127
                    3 -> 28
                    4 -> 37
                    5 -> 21
                    else -> 109
                }
                // Each character is XORed with the key XORed with a mask that repeats every seven
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
