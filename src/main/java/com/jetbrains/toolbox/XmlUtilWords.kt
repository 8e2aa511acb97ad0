/*
 * Produces entries 0, 2, 4 and 1 of a five-slot private string table, in that order and separated
 * by single spaces, as a lazy sequence. The table is built once, at object initialisation, from
 * two encoded sources read one after the other. Each source is split into length-prefixed chunks
 * that pass through decodeChars and then decodeString.
 */
package com.jetbrains.toolbox

object XmlUtilWords {
    /**
     * This getter has no backing field, so each read creates a new sequence, and strings is only
     * touched when that sequence is iterated. Slot 3 is never yielded.
     */
    val stringSequence: Sequence<String>
        get() = sequence {
            yield(strings[0])
            yield(" ")
            yield(strings[2])
            yield(" ")
            yield(strings[4])
            yield(" ")
            yield(strings[1])
        }
    
    private val strings = decodeStrings()
    
    // Unpacks two encoded string tables; after the first chunk, each chunk's length is stored as a char before it
    private fun decodeStrings(): Array<String> {
        val strings = Array<String>(5) { "" }
        // currentIndex is not reset between the two sources, so the second source's chunks fill
        // the slots after the first's. Together they must yield at most five chunks.
        var currentIndex = 0
        var data = ""
        var dataLen = "".length
        var keyLen = 3
        var dataIndex = -1
        var key = 44
        var secondTable = false
        while (true) {
            dataIndex++
            strings[currentIndex++] = decodeString(key, decodeChars(data.substring(dataIndex, dataIndex + keyLen)))
            dataIndex += keyLen
            if (dataIndex < dataLen) {
                keyLen = data[dataIndex].code
                continue
            }
            // Returning only after the second pass means the end of the first source switches the
            // loop to the second source, with key 96 and a first chunk length of 47.
            if (secondTable) {
                return strings
            }
            data = ""
            dataLen = "".length
            keyLen = 47
            dataIndex = -1
            key = 96
            secondTable = true
        }
    }
    
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        when (chars.size < 2) {
            true -> chars[0] = (chars[0].code xor 85).toChar()
            false -> {}
        }
        return chars
    }
    
    private fun decodeString(pIdx: Int, chars: CharArray): String {
        val size = chars.size
        val idx = pIdx
        var i = 0
        while (i < size) {
            // For example, key 44 at i = 1 gives a mask of 44 xor 89 = 117.
            chars[i] = (chars[i].code xor ((idx xor when (i % 7) {
                                0 -> 16
                                1 -> 89
                                2 -> 125
                                3 -> 97
                                4 -> 63
                                5 -> 113
                                else -> 85
                            }))).toChar()
            i++
        }
        return String(chars).intern()
    }
}
