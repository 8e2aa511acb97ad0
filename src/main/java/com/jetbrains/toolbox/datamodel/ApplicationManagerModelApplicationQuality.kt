/*
 * Holds an application quality's description, name and sort order, with a shared default instance
 * and a text form assembled from a table of decoded strings. The companion's default reads that
 * table, so its first use triggers the nested decoder object to fill it.
 */
package com.jetbrains.toolbox.datamodel

/**
 * The order has no default value, so every caller must pass it.
 */
data class ApplicationManagerModelApplicationQuality(val description: String = "", val name: String = "", val order: Int) {
    companion object {
        @JvmStatic
        val Default: ApplicationManagerModelApplicationQuality = ApplicationManagerModelApplicationQuality("", strings[2], 10000)

        private val strings: Array<String>
            get() = Strings.values
    }

    override fun toString(): String {
        // Decoded entries 0, 1 and 5 come before the description, name and order.
        return "${strings[0]}${this.description}${strings[1]}${this.name}${strings[5]}${this.order}"
    }

    private object Strings {
        val values: Array<String> = decodeAll()

        fun mask(c: Char): Char = (c.code xor 51).toChar()

        // Each character is xored with the block key and a key that cycles by position
        fun decode(key: Int, x: CharArray): String {
            // An extra mask is applied only to a part of length one.
            if (x.size < 2) {
                x[0] = mask(x[0])
            }

            for (i in x.indices) {
                var chr = x[i]

                // The per-position key repeats every seven characters, so position 9 uses the same
                // key as position 2.
                val x1: Char = when (i % 7) {
                    0 -> 'J'
                    1 -> '@'
                    2 -> 'J'
                    3 -> 'y'
                    4 -> 'D'
                    5 -> 'y'
                    else -> '3'
                }

                chr = (chr.code xor (key xor x1.code)).toChar()
                x[i] = chr
            }

            return String(x).intern()
        }

        // Splits two encoded blocks into length-prefixed parts and decodes each part
        @Suppress("UNCHECKED_CAST")
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var index = 0
            var `string` = ""
            var length = `string`.length
            var c: Char = '6'
            var key = 61
            var position = -1

            // Each part is read at its length character and then skipped past. When the first
            // block runs out, the loop moves to the second block with key 48, and it stops when
            // that block is used up.
            while (true) {
                position++
                result[index++] = decode(key, `string`.substring(position, position + c.code).toCharArray())
                position += c.code
                if (position < length) {
                    c = `string`.get(position)
                    continue
                }
                if (key == 48) {
                    break
                }

                `string` = ""
                length = `string`.length
                c = '\u0004'
                key = 48
                position = -1
            }

            return result as Array<String>
        }
    }
}
