package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription

object FusFieldDescriptions {
    open class Extension : FieldListDescription() {
        companion object {
            private val strings = buildStrings(
                7,
                "", 34, 88,
                "", 10, 126,
                0x5b, intArrayOf(94, 29, 69, 86, 82, 31, 91)
            )
        }
        var host by field(EventFields.StringValidatedByEnum(strings[2], strings[1]))
        var successful by field(EventFields.Boolean(strings[4]))
    }

    class ExtensionProject : Extension() {
        companion object {
            private val projectStrings = buildStrings(
                12,
                "", 6, 89,
                "", 31, 54,
                0x5e, intArrayOf(54, 121, 63, 28, 48, 87, 94)
            )
        }
        var action by field(EventFields.String(projectStrings[4], listOf(projectStrings[5], projectStrings[6])))
        var protocol by field(EventFields.String(projectStrings[3], listOf(projectStrings[8],
            projectStrings[7],projectStrings[1],projectStrings[2]
        )))
    }

    class Notification : FieldListDescription() {
        companion object {
            private val strings = buildStrings(
                17,
                "", 4, 119,
                "", 6, 6,
                0x34, intArrayOf(93, 108, 124, 44, 27, 103, 52)
            )
        }
        var action by field(EventFields.String(strings[15], listOf(strings[16], strings[8])))
        var tool by field(EventFields.StringValidatedByEnum(strings[9], strings[1]))
        var from by field(EventFields.StringValidatedByRegexp(strings[10], strings[13]))
        var to by field(EventFields.StringValidatedByRegexp(strings[5], strings[4]))
    }

}

// XOR string decoding: each blob holds length-prefixed chunks, the first chunk's length is given separately
private fun buildStrings(
    count: Int,
    firstBlob: String, firstChunkLength: Int, firstKey: Int,
    secondBlob: String, secondChunkLength: Int, secondKey: Int,
    singleCharMask: Int, table: IntArray
): Array<String> {
    val strings = arrayOfNulls<String>(count)
    var stringId = 0
    var blob = firstBlob
    var chunkLength = firstChunkLength
    var key = firstKey
    var index = 0
    var secondPass = false
    while (true) {
        strings[stringId++] = decodeString(key, decodeChars(blob.substring(index, index + chunkLength), singleCharMask), table)
        index += chunkLength
        if (index < blob.length) {
            chunkLength = blob[index].code
            index++
            continue
        }
        if (secondPass) break
        secondPass = true
        blob = secondBlob
        chunkLength = secondChunkLength
        key = secondKey
        index = 0
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}
private fun decodeChars(string: String, singleCharMask: Int): CharArray {
    val chars = string.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
    return chars
}
private fun decodeString(xorMask: Int, chars: CharArray, table: IntArray): String {
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (xorMask xor table[i % 7])).toChar()
    }
    return String(chars).intern()
}
