/*
 * Records whether an update check is running and, optionally, its ModelUpdateReason. Idle is a
 * shared instance with running set to false and no reason. The companion decodes a two-entry label
 * table from one part, with key 39 and a first entry length of 9. toString joins those labels with
 * the two fields.
 */
package com.jetbrains.toolbox

data class CheckingForUpdatesStatus(
    val running: Boolean,
    val reason : ModelUpdateReason? = null
) {
    companion object {
        private val strings = decodeStrings()
        /**
         * Companion properties initialise in order, so Idle is created after strings, though
         * building Idle does not read the labels.
         */
        val Idle: CheckingForUpdatesStatus = CheckingForUpdatesStatus(false)

            /**
             * Decodes the string table: length-prefixed entries, the length of the first
             * entry given separately.
             */
             private fun decodeStrings() : Array<String>{
                val xorKey = 39
                val dataString = ""
                // The array has room for two entries, so a third length-prefixed entry would throw
                // ArrayIndexOutOfBoundsException.
                val decoded_strings = Array(2) { "" }
                var count = 0
                var length = 9
                var index = -1
                while (true) {
                    index++
                    decoded_strings[count++] = decodeString(xorKey, dataString.substring(index, index + length))
                    index += length
                    if (index >= dataString.length) {
                        break
                    }
                    //next length
                    length = dataString[index].code
                }
                return decoded_strings
            }

            private fun decodeString(xorKey: Int, encoded: String) : String {
                val chars_xored = encoded.toCharArray()
                // A one-char entry is first XORed with 0x5e, the same value as the salt for
                // positions where i mod 7 is 6.
                if (chars_xored.size < 2) {
                    chars_xored[0] = (chars_xored[0].code xor 0x5e).toChar()
                }
                for (i in 0..<chars_xored.count()) {
                    val char = chars_xored[i]
                    val salt = when(i % 7){
                        0 -> 0x33
                        1 -> 0x41
                        2 -> 0x18
                        3 -> 0x20
                        4 -> 0x16
                        5 -> 0x4
                        else -> 0x5e
                    }
                    chars_xored[i] =
                        (char.code xor(xorKey xor salt)).toChar()
                }
                return String(chars_xored).intern()
            }
    }
    override fun toString(): String {
        // A null reason is shown as the text null. strings[1] comes before running, and strings[0]
        // comes before reason.
        return "${strings[1]}${running}${strings[0]}${reason}"
    }
}
