/*
 * Holds one project entry for the application manager model: a key, the project's metadata, its
 * open items and the key of the default open item. Entries sort favorites first by project name,
 * then the rest by newest lastModified, with name breaking ties. equals and hashCode cover the
 * same four fields. toString and openingKey take fixed text from a string table that the companion
 * builds once when it initializes.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelProjectEntry(
    val key: String,
    val project: ProjectJson,
    val openItems: List<OpenItem>,
    val defaultOpenItemKey: String
) : Comparable<ApplicationManagerModelProjectEntry> {

    companion object {
        // String table: two encoded blocks of length-prefixed chunks, each block with its own key.
        private val encodedStrings: Array<String> = run {
            val encodedStrings = Array(14) { "" }
            var defaultStringsIndex = 0
            var decodeSource = ""
            var decodeLength = decodeSource.length
            var cc = 18
            var decodeNumber = -1
            var decodeKey = 64
            var secondBlock = false
            // Each pass decodes cc characters that start just after the current position, then
            // reads the character right past that chunk as the length of the next chunk. When the
            // first source runs out, the loop switches once to the second source with its own
            // starting length and key, and it stops when the second source runs out.
            while (true) {
                decodeNumber++
                encodedStrings[defaultStringsIndex++] =
                    decodeString(decodeKey, decodeSource.substring(decodeNumber, decodeNumber + cc))
                decodeNumber += cc
                if (decodeNumber < decodeLength) {
                    cc = decodeSource[decodeNumber].code
                    continue
                }
                if (secondBlock) break
                decodeSource = ""
                decodeLength = decodeSource.length
                cc = 3
                decodeNumber = -1
                decodeKey = 87
                secondBlock = true
            }
            encodedStrings
        }

        /**
         * Each character is XORed with the key combined with a value chosen by its position modulo
         * 7, so the pattern repeats every seven characters. The result is interned so that equal
         * strings share one instance.
         */
        private fun decodeString(decodeKey: Int, decodeInput: String): String {
            val decodeInputString =
                decodeInput.toCharArray()
            // A one-character input gets an extra XOR with 0x78 before the loop transforms it as
            // well.
            if (decodeInputString.size < 2)
                decodeInputString[0] = (decodeInputString[0].code xor 0x78).toChar()
            var i =
                0
            while (i < decodeInputString.size) {
                decodeInputString[i] = (decodeInputString[i].code xor (decodeKey xor when (i % 7) {
                    0 -> 11
                    1 -> 76
                    2 -> 109
                    3 -> 103
                    4 -> 42
                    5 -> 47
                    else -> 120
                })).toChar()
                i++
            }
            return String(decodeInputString).intern()
        }
    }

    /**
     * Rebuilt on each access by appending table entry 3 to key; it is not stored.
     */
    val openingKey: String get() = "$key${encodedStrings[3]}"

    /**
     * Only favorite, name and lastModified of the project are compared. Two entries that equals
     * treats as different can therefore compare as 0.
     */
    override fun compareTo(other: ApplicationManagerModelProjectEntry) = when {
        this.project.favorite == other.project.favorite -> {
            if (this.project.favorite) {
                this.project.name.compareTo(other.project.name)
            } else {
                // Among non-favorites the newer project comes first: with lastModified 200 for
                // this and 100 for other, 100.compareTo(200) gives -1, so this sorts ahead.
                if (this.project.lastModified == other.project.lastModified) {
                    this.project.name.compareTo(other.project.name)
                } else {
                    other.project.lastModified.compareTo(this.project.lastModified)
                }
            }
        }
        // A favorite always sorts before a non-favorite, whatever the names or times.
        this.project.favorite && !other.project.favorite -> -1
        !this.project.favorite && other.project.favorite -> 1
        else -> 0
    }

    override fun toString(): String {
        // Places fixed table text between the fields in a set order, with project and openItems
        // rendered through their own toString.
        return encodedStrings[1] + key + encodedStrings[5] + project + encodedStrings[6] + openItems + encodedStrings[4] + defaultOpenItemKey + ""
    }

    /**
     * Combines the field hashes with the multiplier 31 over the same fields that equals checks, so
     * equal entries get equal hashes.
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + project.hashCode()
        result = 31 * result + openItems.hashCode()
        result = 31 * result + defaultOpenItemKey.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApplicationManagerModelProjectEntry) return false

        // Fields are checked in declaration order and the first mismatch returns false.
        if (key != other.key) return false
        if (project != other.project) return false
        if (openItems != other.openItems) return false
        if (defaultOpenItemKey != other.defaultOpenItemKey) return false

        return true
    }

    /**
     * Project metadata carried inside an entry. The entry's sort order reads favorite, name and
     * lastModified from it.
     */
    data class ProjectJson(
        val name: String,
        val fullPath: String,
        val favorite: Boolean,
        val displayPath: String,
        val lastModified: Long,
        val vcsInfo: List<VcsInfo>,
        val lightIconUrl: String,
        val darkIconUrl: String,
        val type: ProjectType
    ) {

        companion object {
            // String table: two encoded blocks of length-prefixed chunks, each block with its own key.
            private val encodedStrings: Array<String> = run {
                val encodedStrings = Array(23) { "" }
                var defaultStringsIndex = 0
                var decodeSource = ""
                var decodeLength = decodeSource.length
                var cc = 11
                var decodeNumber = -1
                var decodeKey = 93
                var secondBlock = false
                // Same two-source chunk walk as the outer table.
                while (true) {
                    decodeNumber++
                    encodedStrings[defaultStringsIndex++] =
                        decodeString(decodeKey, decodeSource.substring(decodeNumber, decodeNumber + cc))
                    decodeNumber += cc
                    if (decodeNumber < decodeLength) {
                        cc = decodeSource[decodeNumber].code
                        continue
                    }
                    if (secondBlock) break
                    decodeSource = ""
                    decodeLength = decodeSource.length
                    cc = 14
                    decodeNumber = -1
                    decodeKey = 60
                    secondBlock = true
                }
                encodedStrings
            }

            /**
             * Same position-modulo-7 XOR as the outer decoder, but with its own per-position
             * values.
             */
            private fun decodeString(decodeKey: Int, decodeInput: String): String {
                val decodeInputString =
                    decodeInput.toCharArray()
                if (decodeInputString.size < 2)
                    decodeInputString[0] = (decodeInputString[0].code xor 0x78).toChar()
                var i =
                    0
                while (i < decodeInputString.size) {
                    decodeInputString[i] = (decodeInputString[i].code xor (decodeKey xor when (i % 7) {
                        0 -> 64
                        1 -> 68
                        2 -> 116
                        3 -> 107
                        4 -> 56
                        5 -> 72
                        else -> 120
                    })).toChar()
                    i++
                }
                return String(decodeInputString).intern()
            }
        }

        override fun toString(): String {
            // Lists all nine fields in declaration order, each after its fixed table label.
            return encodedStrings[22] + name + encodedStrings[19] + fullPath + encodedStrings[16] + favorite + encodedStrings[20] + displayPath + encodedStrings[15] + lastModified + encodedStrings[11] + vcsInfo + encodedStrings[9] + lightIconUrl + encodedStrings[21] + darkIconUrl + encodedStrings[1] + type + ""
        }


        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + fullPath.hashCode()
            // The Boolean adds 1 for true and 0 for false, and the remaining fields follow in the
            // same order that equals compares them.
            result = 31 * result + (if (favorite) 1 else 0)
            result = 31 * result + displayPath.hashCode()
            result = 31 * result + lastModified.hashCode()
            result = 31 * result + vcsInfo.hashCode()
            result = 31 * result + lightIconUrl.hashCode()
            result = 31 * result + darkIconUrl.hashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        /**
         * Compares all nine fields one by one, so two projects are equal only when every field
         * matches.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProjectJson) return false

            if (name != other.name) return false
            if (fullPath != other.fullPath) return false
            if (favorite != other.favorite) return false
            if (displayPath != other.displayPath) return false
            if (lastModified != other.lastModified) return false
            if (vcsInfo != other.vcsInfo) return false
            if (lightIconUrl != other.lightIconUrl) return false
            if (darkIconUrl != other.darkIconUrl) return false
            if (type != other.type) return false

            return true
        }
    }
}
