package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription

class FusFieldDescriptions {
    class ToolActionUninstall : ToolAction() {
        var build: String? by field(EventFields.StringValidatedByRegexp(uninstallNames[4], uninstallNames[1]))
        var manuallyInstalled: Boolean? by field(EventFields.Boolean(uninstallNames[0]))

        companion object {
            private val uninstallNames: Array<String>

            // The field names are kept in encoded form and decoded once, chunk by chunk.
            init {
                val names = arrayOfNulls<String>(7)
                var count = 0
                var data = ""
                var chunkLength = 18
                var key = 66
                var secondPart = false
                while (true) {
                    var offset = -1
                    while (true) {
                        offset++
                        names[count++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
                        offset += chunkLength
                        if (offset >= data.length) break
                        chunkLength = data[offset].code
                    }
                    if (secondPart) break
                    secondPart = true
                    data = ""
                    chunkLength = 41
                    key = 108
                }
                @Suppress("UNCHECKED_CAST")
                uninstallNames = names as Array<String>
            }

            private fun unmask(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x60).toChar()
                }
                return chars
            }

            private fun decrypt(key: Int, chars: CharArray): String {
                for (position in chars.indices) {
                    val mask = when (position % 7) {
                        0 -> 90
                        1 -> 34
                        2 -> 14
                        3 -> 87
                        4 -> 118
                        5 -> 125
                        else -> 96
                    }
                    chars[position] = (chars[position].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    class ToolActionUpdate : ToolActionWithProgressFromTo() {
        var isAutoUpdate: Boolean? by field(EventFields.Boolean(updateNames[5]))
        var isUpdateAll: Boolean? by field(EventFields.Boolean(updateNames[7]))
        var patchDetails: String? by field(EventFields.String(updateNames[0], listOf(updateNames[1], updateNames[3], updateNames[4], updateNames[9])))

        companion object {
            private val updateNames: Array<String>

            // The field names are kept in encoded form and decoded once, chunk by chunk.
            init {
                val names = arrayOfNulls<String>(13)
                var count = 0
                var data = ""
                var chunkLength = 13
                var key = 94
                var secondPart = false
                while (true) {
                    var offset = -1
                    while (true) {
                        offset++
                        names[count++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
                        offset += chunkLength
                        if (offset >= data.length) break
                        chunkLength = data[offset].code
                    }
                    if (secondPart) break
                    secondPart = true
                    data = ""
                    chunkLength = 11
                    key = 113
                }
                @Suppress("UNCHECKED_CAST")
                updateNames = names as Array<String>
            }

            private fun unmask(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x40).toChar()
                }
                return chars
            }

            private fun decrypt(key: Int, chars: CharArray): String {
                for (position in chars.indices) {
                    val mask = when (position % 7) {
                        0 -> 6
                        1 -> 64
                        2 -> 76
                        3 -> 47
                        4 -> 103
                        5 -> 68
                        else -> 64
                    }
                    chars[position] = (chars[position].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    open class UIAction : FieldListDescription() {
        var action: FusEnums.UIAction? by field(EventFields.Enum(uiActionNames[4], FusEnums.UIAction::class.java))
        var generator: FusEnums.UIGenerator? by field(EventFields.Enum(uiActionNames[1], FusEnums.UIGenerator::class.java))

        companion object {
            private val uiActionNames: Array<String>

            // The field names are kept in encoded form and decoded once, chunk by chunk.
            init {
                val names = arrayOfNulls<String>(6)
                var count = 0
                var data = ""
                var chunkLength = 6
                var key = 11
                var secondPart = false
                while (true) {
                    var offset = -1
                    while (true) {
                        offset++
                        names[count++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
                        offset += chunkLength
                        if (offset >= data.length) break
                        chunkLength = data[offset].code
                    }
                    if (secondPart) break
                    secondPart = true
                    data = ""
                    chunkLength = 6
                    key = 2
                }
                @Suppress("UNCHECKED_CAST")
                uiActionNames = names as Array<String>
            }

            private fun unmask(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x18).toChar()
                }
                return chars
            }

            private fun decrypt(key: Int, chars: CharArray): String {
                for (position in chars.indices) {
                    val mask = when (position % 7) {
                        0 -> 57
                        1 -> 14
                        2 -> 81
                        3 -> 71
                        4 -> 51
                        5 -> 58
                        else -> 24
                    }
                    chars[position] = (chars[position].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

}
