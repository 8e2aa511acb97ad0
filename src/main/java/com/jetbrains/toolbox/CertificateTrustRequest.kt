/*
 * Holds the details of one certificate that is awaiting a trust decision, in six string fields.
 * Its companion decodes an 18-entry label table once, when the companion is first accessed. The
 * table uses the same length-prefixed layout and position-salted XOR as the other string tables,
 * but with its own salts, keys and first lengths. toString replaces the data class default and
 * interleaves these labels with the field values.
 */
package com.jetbrains.toolbox

data class CertificateTrustRequest(
    val id : String,
    val subject : String,
    val issuer : String,
    val validFrom : String,
    val validTo : String,
    val sha256fingerprint : String
){
    companion object {
        private val strings = decodeStrings()

        /**
         * Decodes the string table. Each encoded part holds length-prefixed entries; the length of
         * the first entry is given with the part, and each part has its own key.
         */
        private fun decodeStrings() : Array<String> {
            val decoded_strings = Array(18) { "" }
            var count = 0
            val parts = arrayOf(
                Triple("", 6, 75),
                Triple("", 17, 107)
            )
            for ((dataString, firstLength, xorKey) in parts) {
                var length = firstLength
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
            }
            return decoded_strings
        }

        private fun decodeString(xorKey: Int, encoded: String) : String {
            val chars_xored = encoded.toCharArray()
            // A one-char entry is XORed with 0x61 before the loop, which then applies salt 0x3b at
            // position 0.
            if (chars_xored.size < 2) {
                chars_xored[0] = (chars_xored[0].code xor 0x61).toChar()
            }
            //Decrypting the string with double xor: with salt & key.
            for (i in 0..<chars_xored.count()) {
                val char = chars_xored[i]
                val salt = when(i % 7){
                    0 -> 0x3b
                    1 -> 0x13
                    2 -> 0x71
                    3 -> 0x55
                    4 -> 0x1f
                    5 -> 0x69
                    else -> 0x61
                }
                val decoded_char = char.code xor (xorKey xor salt)
                chars_xored[i] = decoded_char.toChar()
            }
            return String(chars_xored).intern()
        }
    }
    override fun toString(): String{
        // strings[13] comes first, and id is the first field after it; each following label comes
        // before the next field, ending with sha256fingerprint.
        return "${strings[13]}$id${strings[9]}$subject${strings[14]}$issuer${strings[12]}" +
                "$validFrom${strings[5]}$validTo${strings[10]}$sha256fingerprint"
    }

}
