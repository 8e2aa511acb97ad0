/*
 * Supplies a property delegate that gives each read its own MessageDigest. The constructor builds
 * one digest for the given algorithm name, and each getValue returns a clone of it. If cloning
 * throws, getValue logs the algorithm name and the error using entries 1 and 5 of the companion's
 * string table, then returns a newly created instance. The table is built once when the companion
 * initializes. buildStringTable cuts the encoded data into length-prefixed chunks and passes each
 * chunk through toXorChars and then decodeString.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class CloningMessageDigest(private val type: String) {

    companion object {
        /**
         * Built once when the companion initializes; getValue places entries 1 and 5 before and
         * after the algorithm name in its log line.
         */
        private val stringTable: Array<String> = buildStringTable()

        // Decodes the encoded string table in two passes, each with its own key.
        private fun buildStringTable(): Array<String> {
            // Six slots, filled in order through the shared index across both passes, one entry
            // per chunk.
            val table = Array<String>(6) { "" }
            var index = 0
            var encoded: String
            var length: Int
            var chunkLength: Int
            var pos: Int
            var chunk: String
            var key: Int
            var decoded: String
            encoded = ""
            key = 48
            length = encoded.length
            // The first chunk's length is this character's code, 50; each later length is read
            // from the character that follows a chunk.
            chunkLength = '2'.code
            pos = -1
            while (true) {
                // Steps over the length character. Starting from pos -1, the first chunk covers
                // offsets 0 to 49, and pos then lands on 50.
                pos++
                chunk = encoded.substring(pos, pos + chunkLength)
                decoded = decodeString(key, toXorChars(chunk))
                table[index++] = decoded
                pos += chunkLength
                // Once pos passes the end, the first pass is done and the second pass starts over
                // with key 41 and a first length of 64 ('@').
                if (pos >= length) {
                    encoded = ""
                    key = 41
                    length = encoded.length
                    chunkLength = '@'.code
                    pos = -1
                    while (true) {
                        pos++
                        chunk = encoded.substring(pos, pos + chunkLength)
                        decoded = decodeString(key, toXorChars(chunk))
                        table[index++] = decoded
                        pos += chunkLength
                        if (pos >= length) {
                            return table
                        }
                        // Reads the next chunk's length at pos; the pos++ at the top of the loop
                        // then skips that character.
                        chunkLength = encoded[pos].code
                    }
                }
                chunkLength = encoded[pos].code
            }
        }

        /**
         * Only a one-character chunk is changed here, with an extra xor by 45 before decodeString;
         * longer chunks pass through as they are.
         */
        private fun toXorChars(source: String): CharArray {
            val ca = source.toCharArray()
            if (ca.size < 2) {
                ca[0] = (ca[0].code xor 45).toChar()
            }
            return ca
        }

        /**
         * Xors each character in place with num xor a constant chosen by position modulo 7, so the
         * seven constants repeat every seven characters. With num 48, positions 0 and 7 use 48 xor
         * 107 = 91 and position 1 uses 48 xor 5 = 53. Interning returns the pooled String instance
         * for equal text.
         */
        private fun decodeString(num: Int, ca: CharArray): String {
            var i = 0
            var x: Int
            while (ca.size > i) {
                var c = ca[i]
                when (i % 7) {
                    0 -> {
                        x = 107
                        c = (c.code xor (num xor x)).toChar()
                        ca[i] = c
                        i++
                    }
                    1 -> {
                        x = 5
                        c = (c.code xor (num xor x)).toChar()
                        ca[i] = c
                        i++
                    }
                    2 -> {
                        x = 25
                        c = (c.code xor (num xor x)).toChar()
                        ca[i] = c
                        i++
                    }
                    3 -> {
                        x = 26
                        c = (c.code xor (num xor x)).toChar()
                        ca[i] = c
                        i++
                    }
                    4 -> {
                        x = 94
                        c = (c.code xor (num xor x)).toChar()
                        ca[i] = c
                        i++
                    }
                    5 -> {
                        x = 120
                        c = (c.code xor (num xor x)).toChar()
                        ca[i] = c
                        i++
                    }
                    else -> {
                        x = 45
                        c = (c.code xor (num xor x)).toChar()
                        ca[i] = c
                        i++
                    }
                }
            }
            return String(ca).intern()
        }
    }

    /**
     * Created eagerly, so an algorithm name the platform does not know fails at construction with
     * NoSuchAlgorithmException; this instance is only cloned and is never handed out.
     */
    private val instance = MessageDigest.getInstance(type)

    /**
     * Delegate getter for a top-level property (thisRef is Nothing?). Each read of the property
     * returns its own digest, so callers share no update state with each other or with the
     * prototype.
     */
    operator fun getValue(nothing: Nothing?, property: KProperty<*>): MessageDigest {
        try {
            return instance.clone() as MessageDigest
        } catch (t: Throwable) {
            Logger.info(stringTable[1] + type + stringTable[5] + t.message)
            return MessageDigest.getInstance(type)
        }
    }
}
