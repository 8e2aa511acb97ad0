/*
 * Carries a snapshot of an action's progress, including nested subprogress, and renders it in
 * toString using twenty decoded text pieces. The decoder runs once, when the companion is first
 * used. It walks one packed table with key 115, then a second with key 79, filling a single array
 * in order. Each chunk's characters are XORed with that key combined with a seven-step position
 * cycle.
 */
package com.jetbrains.toolbox

data class ProgressData(val actionId: String, val name: String, val currentStep: Long, val totalSteps: Long, val estimated: Long, val progressType: ActionProgress.ProgressType, val inferiorProgressActive: Boolean, val cancelable: Boolean, val error: String, val subprogress: List<ProgressData>) {
    companion object {
        // Decoded once from two packed tables with different keys; each entry is prefixed by its length
        private val decodedStrings: Array<String?> = run {
            val ss = arrayOfNulls<String>(20)
            var i = 0
            var s = ""
            var length = s.length
            var c = 5
            var i1 = -1
            var key = 115
            var secondTable = false
            // When the first table runs out, the table, length, chunk size, index and key are
            // reset and the flag is set. The loop then breaks only when the second table is
            // exhausted.
            while (true) {
                i1++
                ss[i++] = decryptString(key, prepareChars(s.substring(i1, i1 + c)))
                i1 += c
                if (i1 < length) {
                    c = s[i1].code
                    continue
                }
                if (secondTable)
                    break
                s = ""
                length = s.length
                c = 4
                i1 = -1
                key = 79
                secondTable = true
            }
            ss
        }
        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            // One-character chunks get an extra XOR on their only character before the main
            // decode.
            if (cs.size < 2)
                cs[0] = (cs[0].code xor 52).toChar()
            return cs
        }
        private fun decryptString(i: Int, cs : CharArray) : String {
            var length = cs.size
            var i2 = 0
            var i3 = i
            var c: Char
            while (length > i2) {
                c = cs[i2]
                val i4 = when(i2 % 7) {
                    0 -> 67
                    1 -> 33
                    2 -> 98
                    3 -> 6
                    4 -> 79
                    5 -> 26
                    else -> 52
                }
                cs[i2] = (c.code xor (i3 xor i4)).toChar()
                i2++
            }
            // intern() returns the pooled instance, so equal decoded texts share one String
            // object.
            return String(cs).intern()
        }
    }

    override fun toString(): String {
        // Each field is preceded by its own decoded label, picked by index out of order; for
        // example, entry 19 precedes currentStep.
        return decodedStrings[3] + actionId + decodedStrings[6] + name + decodedStrings[19] + currentStep + decodedStrings[2] + totalSteps + decodedStrings[7] + estimated + decodedStrings[9] + progressType + decodedStrings[1] + inferiorProgressActive + decodedStrings[17] + cancelable + decodedStrings[14] + error + decodedStrings[5] + subprogress
    }
}
