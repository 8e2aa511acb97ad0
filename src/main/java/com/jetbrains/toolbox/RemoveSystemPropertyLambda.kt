/*
 * Provides one reusable function that removes a system property from a VmOptionsEditor; the
 * property name is table entry 0. As an object it is a singleton, and its table is filled when the
 * object initializes, before any invoke can run. The table comes from one encoded source split
 * into chunks, each preceded by its length character, and each chunk is XOR-decoded with key 97.
 */
package com.jetbrains.toolbox

internal object RemoveSystemPropertyLambda : (VmOptionsEditor) -> Unit {
	override fun invoke(editor: VmOptionsEditor) {
		editor.removeSystemProperty(decryptedStrings[0])
	}

    private val decryptedStrings: Array<String>

    // Builds the string table from an encoded source split into length-prefixed chunks.
    init {
        val strings = Array(2) { "" }
        var count = 0
        var source = ""
        var length = "".length
        // Only the first chunk's length is fixed here; later lengths are read from the source.
        var chunkLength = 22.toChar()
        var offset = -1
        while (true) {
            offset++
            val decoded = decodeString(
                97,
                splitChars(
                    source.substring(
                        offset,
                        offset + chunkLength.code
                    )
                )
            )
            strings[count++] = decoded
            offset += chunkLength.code
            // Stops once the offset passes the last chunk; otherwise the character there gives the
            // next chunk's length.
            if (offset >= length) {
                break
            }
            chunkLength = source[offset]
        }
        decryptedStrings = strings
    }

    private fun splitChars(s: String): CharArray {
        val cs = s.toCharArray()
        // A one-character chunk is first XORed with 0x44.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x44).toChar()
        }
        return cs
    }

    private fun decodeString(key: Int, cs: CharArray): String {
        val length = cs.size
        var index = 0
        while (true) {
            if (length <= index) {
                return String(cs).intern()
            }
            val c = cs[index]
            val mask = when (index % 7) {
                0 -> 107
                1 -> 121
                2 -> 97
                3 -> 30
                4 -> 80
                5 -> 98
                else -> 68
            }
            // Each character is XORed with the key combined with the mask for its position; for
            // example, index 3 uses 97 xor 30.
            cs[index] = (c.code xor (key xor mask)).toChar()
            index++
        }
    }
}
