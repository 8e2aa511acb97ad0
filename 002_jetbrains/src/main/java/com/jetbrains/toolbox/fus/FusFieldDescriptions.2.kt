package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription

// Field descriptions used by FUS events: the Tool and Projects field lists with their
// delegated field properties and the helpers that decode their string tables.
class FusFieldDescriptions {

    class Tool : FieldListDescription() {
        companion object {
            private val strings: Array<String>

            init {
                val table = arrayOfNulls<String>(42)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunk = 41
                var offset = -1
                var key = 78
                var lastSegment = false
                // Each entry is stored as a length-prefixed chunk; two encoded segments use different keys.
                while (true) {
                    offset++
                    table[count++] = decode(key, prepare(encoded.substring(offset, offset + chunk)))
                    offset += chunk
                    if (offset < length) {
                        chunk = encoded[offset].code
                        continue
                    }
                    if (lastSegment) {
                        break
                    }
                    encoded = ""
                    length = encoded.length
                    chunk = 8
                    offset = -1
                    key = 92
                    lastSegment = true
                }
                @Suppress("UNCHECKED_CAST")
                strings = table as Array<String>
            }

            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x7c).toChar()
                }
                return chars
            }

            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 49
                        1 -> 113
                        2 -> 109
                        3 -> 20
                        4 -> 10
                        5 -> 103
                        else -> 124
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }

        var product by field(EventFields.StringValidatedByEnum(strings[6], strings[6]))

        var build by field(EventFields.StringValidatedByRegexp(strings[34], strings[10]))

        private val flag = FusEnums.UIGenerator.readFlag()

        var stayOn by field(EventFields.StringValidatedByRegexp(strings[24], strings[27]))

        var stayOnEnabled by field(EventFields.Boolean(strings[5]))

        var autoupdateEnabled by field(EventFields.Boolean(strings[4]))

        var customDirectory by field(EventFields.StringValidatedByEnum(strings[1], strings[39]))

        var customName by field(EventFields.StringValidatedByEnum(strings[35], strings[37]))

        var manuallyInstalled by field(EventFields.Boolean(strings[38]))

        var quality by field(EventFields.String(strings[9],
                listOf(strings[33],
                        strings[25],
                        strings[21],
                        strings[41],
                        strings[23],
                        strings[19],
                        strings[28])))

        var heapSize by field(EventFields.StringValidatedByRegexp(strings[12], strings[11]))

        init {
            if (!flag) {
                Fus.GroupCollection.FusGroup.storeGroups(arrayOfNulls<Fus.GroupCollection.FusGroup>(4))
            }
        }
    }

    open class Projects : FieldListDescription() {
        companion object {
            private val strings: Array<String>

            init {
                val table = arrayOfNulls<String>(6)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunk = 29
                var offset = -1
                var key = 86
                var lastSegment = false
                // Each entry is stored as a length-prefixed chunk; two encoded segments use different keys.
                while (true) {
                    offset++
                    table[count++] = decode(key, prepare(encoded.substring(offset, offset + chunk)))
                    offset += chunk
                    if (offset < length) {
                        chunk = encoded[offset].code
                        continue
                    }
                    if (lastSegment) {
                        break
                    }
                    encoded = ""
                    length = encoded.length
                    chunk = 3
                    offset = -1
                    key = 123
                    lastSegment = true
                }
                @Suppress("UNCHECKED_CAST")
                strings = table as Array<String>
            }

            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x61).toChar()
                }
                return chars
            }

            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 81
                        1 -> 57
                        2 -> 118
                        3 -> 104
                        4 -> 86
                        5 -> 57
                        else -> 97
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }

        var all by field(EventFields.Int(strings[4]))
        var space by field(EventFields.Int(strings[3]))
    }
}
