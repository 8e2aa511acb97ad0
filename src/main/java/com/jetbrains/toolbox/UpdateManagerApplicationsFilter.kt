/*
 * Excludes the update manager's own application type and accepts every other type, deciding
 * through UpdateManagerImpl.isSelf.
 */
package com.jetbrains.toolbox

class UpdateManagerApplicationsFilter: ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        return !UpdateManagerImpl.isSelf(applicationType)
    }

    companion object {
        private val applicationTypeName = decode(5, toKeyedChars(""))
    }
}

/**
 * Uses the same in-place XOR with a seven-entry position mask as the other helpers, with this
 * file's own masks; the companion calls it with key 5.
 */
private fun decode(i: Int, s: CharArray): String {
    for (j in s.indices) {
        val mask = when (j % 7) {
            0 -> 114
            1 -> 83
            2 -> 18
            3 -> 105
            4 -> 110
            5 -> 42
            else -> 117
        }
        s[j] = (s[j].code xor (i xor mask)).toChar()
    }
    return String(s).intern()
}

private fun toKeyedChars(s: String): CharArray {
    val result = s.toCharArray()
    if (result.size < 2) {
        result[0] = result[0].code.xor(0x75).toChar()
    }
    return result
}
