/*
 * Describes one service instance whose id, name and URL come from a string table built once when
 * the companion object initializes. The table is filled by walking length-prefixed chunks in two
 * blocks. Each chunk is XOR-transformed with its block's key and a repeating seven-value mask,
 * then interned.
 */
package com.jetbrains.toolbox.datamodel

/**
 * Represents a DataloreService instance
 */
class DataloreServiceInstance(
    override val parent: Service<DataloreServiceInstance>
) : ServiceInstance {

    override val id = encodedStrings[1]

    override val name = encodedStrings[3]

    override val instanceUrl = encodedStrings[0]

    private companion object {
        /**
         * Computed once and shared by every instance; the properties read slots 0, 1 and 3.
         */
        private val encodedStrings: Array<String> = decodeStrings()

        // Strings are stored as length-prefixed chunks in two blocks, each block with its own key
        private fun decodeStrings(): Array<String> {
            val strings = Array(4) { "" }
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk's length is preset here; each later length is read from the
            // character right after the previous chunk.
            var chunkLength = 'S'.code
            var offset = -1
            var key = 2
            var lastBlock = false
            while (true) {
                offset++
                strings[count++] = decodeString(key, toXorChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                } else if (!lastBlock) {
                    data = ""
                    length = data.length
                    chunkLength = 6
                    offset = -1
                    key = 40
                    lastBlock = true
                } else {
                    break
                }
            }
            return strings
        }

        /**
         * A single-character chunk has its low bit flipped before the main XOR; longer chunks pass
         * through unchanged.
         */
        private fun toXorChars(string: String) = string.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 1).toChar()
            }
        }

        private fun decodeString(index: Int, value: CharArray) = String(value.also {
            for (i in 0..<it.size) {
                // Each character is XORed with the block key combined with a mask picked by
                // position modulo 7, so the mask repeats every seven characters.
                it[i] = (it[i].code xor (index xor when (i % 7) {
                    0 -> 98
                    1 -> 53
                    2 -> 19
                    3 -> 68
                    4 -> 79
                    5 -> 30
                    else -> 1
                })).toChar()
            }
        }).intern()
    }
}
