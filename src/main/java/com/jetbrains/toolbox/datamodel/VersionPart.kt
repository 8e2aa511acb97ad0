/*
 * Represents one part of a version as either a number or a text label, and orders them so that
 * every text part sorts below every number part. The from function turns raw text into a part.
 * Integers become Num. Other text is matched by case-insensitive prefix against a table built once
 * in the companion's init block, and becomes a Str holding a label taken from that table.
 */
package com.jetbrains.toolbox.datamodel

sealed class VersionPart : Comparable<VersionPart> {

    class Str(private val s: String) : VersionPart() {

        /**
         * Text parts compare by case-sensitive String ordering; against a Num this returns -1.
         */
        override fun compareTo(other: VersionPart): Int {
            if (other is Str) {
                return s.compareTo(other.s)
            } else {
                return -1
            }
        }

        override fun toString(): String {
            return s
        }

    }

    class Num(private val i: Int) : VersionPart() {

        /**
         * Numbers compare by value, so Num(2) precedes Num(10) even though "10" < "2" as text;
         * against a Str this returns 1, mirroring Str.compareTo.
         */
        override fun compareTo(other: VersionPart): Int {
            if (other is Num) {
                return i.compareTo(other.i)
            } else {
                return 1
            }
        }

        override fun toString(): String {
            return i.toString()
        }
    }

    companion object {

        /**
         * Filled only by the init block and read by from at fixed indices, so the slot order must
         * match the decode passes.
         */
        private val strings: Array<String>

        init {
            // The encoded text is split into length-prefixed chunks, each decoded into one entry
            var pos = -1
            var s: String = ""
            val ss: Array<String> = Array(17) { "" }
            var i = 0
            var x = 7
            var l = s.length
            var st: String
            // Each pass starts with a chunk length of 7, then reads each next length from the
            // character after a chunk; i carries across both passes.
            do {
                st = s.substring(++pos, pos + x)
                ss[i++] = st.toCharArray().let { st0 ->
                    if (st0.size < 2) {
                        st0[0] = (st0[0].code xor 0x61).toChar()
                    }
                    st0
                }.let { st0 ->
                    var j = 0
                    while (st0.size > j) {
                        // Each character is XORed with a key chosen by its position modulo 7,
                        // combined with a constant that differs per pass.
                        st0[j] = (st0[j].code xor (when (j % 7) {
                            0 -> 99
                            1 -> 101
                            2 -> 47
                            3 -> 22
                            4 -> 58
                            5 -> 17
                            else -> 97
                        } xor 101)).toChar()
                        j = j.inc()
                    }
                    String(st0).intern()
                }
                pos += x
                if (pos < l) {
                    x = s.get(pos).code
                    continue
                }
                break
            } while (true)
            pos = -1
            s = ""
            x = 7
            l = s.length
            do {
                st = s.substring(++pos, pos + x)
                ss[i++] = st.toCharArray().let { st0 ->
                    if (st0.size < 2) {
                        st0[0] = (st0[0].code xor 0x61).toChar()
                    }
                    st0
                }.let { st0 ->
                    var j = 0
                    while (st0.size > j) {
                        st0[j] = (st0[j].code xor (when (j % 7) {
                            0 -> 99
                            1 -> 101
                            2 -> 47
                            3 -> 22
                            4 -> 58
                            5 -> 17
                            else -> 97
                        } xor 28)).toChar()
                        j = j.inc()
                    }
                    String(st0).intern()
                }
                pos += x
                if (pos < l) {
                    x = s.get(pos).code
                    continue
                }
                break
            } while (true)
            strings = ss
        }

        fun from(s: String): VersionPart {
            // Negative numbers such as -3 become Num; digits beyond Int range, such as 2147483648,
            // fall through to the text branches.
            return s.toIntOrNull()?.let(::Num) ?: when {
                // Branches are tested in order and the first match wins.
                s.startsWith(strings[13], true)-> Str(strings[6]!!)
                s.startsWith(strings[1], true)-> Str(strings[10]!!)
                s.startsWith("", true)-> Str(strings[7]!!)
                s.startsWith(strings[8], true)-> Str(strings[15]!!)
                s.startsWith(strings[12], true)-> Str(strings[9]!!)
                s.startsWith(strings[11], true)-> Str(strings[14]!!)
                // Three prefixes share one label.
                s.startsWith(strings[3], true)
                        || s.startsWith(strings[16], true)
                        || s.startsWith(strings[5], true) -> Str(strings[0]!!)
                else->Str(strings[4]!!)
            }
        }
    }

}
