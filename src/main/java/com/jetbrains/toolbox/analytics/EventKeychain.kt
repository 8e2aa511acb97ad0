/*
 * Defines a sealed set of three keychain kinds. Each is a singleton that passes EventData a pair
 * of the shared keyName and its own keychainName. Every name is produced the same way in a
 * companion init: the stored text is XORed char by char with key xor a mask picked by index mod 7,
 * then interned. Building a subclass INSTANCE reads keyName from the parent companion, so the
 * parent's init runs before the pair is formed.
 */
package com.jetbrains.toolbox.analytics

sealed class EventKeychain private constructor(value: String) : EventData(keyName to value) {

    companion object {

        private val keyName: String

        init {
            val s = ""
            val length = s.length
            val key = 86

            // Text shorter than two chars has its first char XORed with 89, the mask's last value,
            // before the loop. Longer text passes through unchanged.
            val masked = if (length < 2) (s.toCharArray()[0].code xor 89).toChar().toString() else s

            val chars = masked.toCharArray()
            var index = 0

            // Example: at index 3 the mask is 64, so with key 86 the char is XORed with 86 xor 64
            // = 22.
            while (index < length) {
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 30
                    2 -> 23
                    3 -> 64
                    4 -> 67
                    5 -> 14
                    else -> 89
                }

                val c = chars[index]

                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }

            keyName = String(chars).intern()
        }
    }

    /**
     * Only the nested subclasses can call the private parent constructor, and the sealed modifier
     * keeps the set closed to these three.
     */
    class KWallet private constructor() : EventKeychain(keychainName) {
        companion object {

            private val keychainName: String

            init {
                val s = ""
                val length = s.length
                val key = 10

                // Same pre-step as the parent, with 25 here. At index 0 the loop then XORs with 10
                // xor 127 = 117.
                val masked = if (length < 2) (s.toCharArray()[0].code xor 25).toChar().toString() else s

                val chars = masked.toCharArray()
                var index = 0

                while (index < length) {
                    val mask = when (index % 7) {
                        0 -> 127
                        1 -> 70
                        2 -> 67
                        3 -> 125
                        4 -> 78
                        5 -> 48
                        else -> 25
                    }

                    val c = chars[index]

                    chars[index] = (c.code xor (key xor mask)).toChar()
                    index++
                }

                keychainName = String(chars).intern()
            }

            @JvmField
            val INSTANCE = KWallet()
        }
    }

    class LibSecret private constructor() : EventKeychain(keychainName) {
        companion object {

            private val keychainName: String

            init {
                val s = ""
                val length = s.length
                val key = 37

                // Same scheme with key 37. At index 1 the char is XORed with 37 xor 43 = 14.
                val masked = if (length < 2) (s.toCharArray()[0].code xor 112).toChar().toString() else s

                val chars = masked.toCharArray()
                var index = 0

                while (index < length) {
                    val mask = when (index % 7) {
                        0 -> 89
                        1 -> 43
                        2 -> 80
                        3 -> 20
                        4 -> 27
                        5 -> 59
                        else -> 112
                    }

                    val c = chars[index]

                    chars[index] = (c.code xor (key xor mask)).toChar()
                    index++
                }

                keychainName = String(chars).intern()
            }

            @JvmField
            val INSTANCE = LibSecret()
        }
    }

    class InsecureStorage private constructor() : EventKeychain(keychainName) {
        companion object {

            private val keychainName: String

            init {
                val s = ""
                val length = s.length
                val key = 80

                // Same scheme with key 80 and pre-step mask 104. At index 0 the loop XORs with 80
                // xor 105 = 57.
                val masked = if (length < 2) (s.toCharArray()[0].code xor 104).toChar().toString() else s

                val chars = masked.toCharArray()
                var index = 0

                while (index < length) {
                    val mask = when (index % 7) {
                        0 -> 105
                        1 -> 100
                        2 -> 32
                        3 -> 49
                        4 -> 28
                        5 -> 123
                        else -> 104
                    }

                    val c = chars[index]

                    chars[index] = (c.code xor (key xor mask)).toChar()
                    index++
                }

                keychainName = String(chars).intern()
            }

            @JvmField
            val INSTANCE = InsecureStorage()
        }
    }
}
