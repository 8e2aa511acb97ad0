/*
 * Picks a writable directory for shell launchers and accepts it only if it is an exact entry of a
 * PATH-style string, which defaults to an environment variable. On Linux it tries two
 * home-relative directories in turn, on macOS a single fixed path, and on any other OS nothing.
 * The result is computed once at construction and only read afterwards.
 */
package com.jetbrains.toolbox

import java.io.File

class OSShellLaunchersPathResolver(private val path: String = System.getenv(strings[4]) ?: "") {
    /**
     * Resolved in the initializer, so later changes to the environment or the filesystem are not
     * seen.
     */
    private val myResolvedPath: String? = resolveLinksPath()

    fun resolveShellLinksTargetFolder(): String? {
        return myResolvedPath
    }

    private fun resolveLinksPath(): String? {
        val resolvedPath = when {
            OS.isLinux -> resolvePathLinux()
            OS.isMac -> resolvePathMac()
            else -> null
        }
        // Entries are compared as exact strings, so a trailing slash or a symlinked spelling in
        // PATH causes a mismatch and a null result.
        if (resolvedPath != null && checkPATHVar(resolvedPath)) {
            return resolvedPath
        }
        return null
    }

    private fun resolvePathLinux(): String? {
        val binPath = StandardPaths.home / strings[1]
        // The second candidate is tried only when this one is not a writable directory. The
        // canonical path is returned, and that is the form matched against PATH.
        if (resolvePath(binPath)) {
            return binPath.canonicalPath
        }

        val localBinPath = StandardPaths.home / strings[2] / strings[5]
        if (resolvePath(localBinPath)) {
            return localBinPath.canonicalPath
        }
        return null
    }

    private fun resolvePathMac(): String? {
        val macDefaultPath = strings[3]
        if (resolvePath(File(macDefaultPath))) {
            // Returned literally, not canonicalized, so PATH must hold this exact spelling.
            return macDefaultPath
        }
        return null
    }

    /**
     * Fails for a missing path, a regular file or a read-only directory.
     */
    private fun resolvePath(path: File): Boolean = path.isDirectory && path.canWrite()

    private fun checkPATHVar(value: String): Boolean {
        val dividers = if (OS.isWindows) {
            charArrayOf(';')
        } else charArrayOf(':')

        // An empty path splits to a single empty entry, which never matches a resolved directory.
        val pathList = path.split(*dividers)
        return value in pathList
    }

    private companion object {
        /**
         * A separate 6-entry table, distinct from the top-level one in OSKt.kt, which is private
         * to that file.
         */
        private val strings: Array<String> = decodeStrings()

        private fun toCharArrayForDecode(encoded: String): CharArray {
            val result = encoded.toCharArray()
            if (result.size < 2) result[0] = (result[0].code xor '='.code).toChar()
            return result
        }
        private fun decodeString(key: Int, encoded: CharArray): String {
            val length = encoded.size
            for (i in 0 until length) {
                val represent = encoded[i].code
                val keyChar = when (i % 7) {
                    0 -> 9
                    1 -> 115
                    2 -> 31
                    3 -> 50
                    4 -> 9
                    5 -> 40
                    else -> 61
                }
                encoded[i] = (represent xor (key xor keyChar)).toChar()
            }
            return String(encoded).intern()
        }

        // The string table is stored in two length-prefixed parts, each decoded with its own key.
        private fun decodeStrings(): Array<String> {
            // Both sections here start with length 4. They differ only in key, 102 versus 14.
            val stringsCount = 6
            val strs = Array(stringsCount) { "" }
            var idx = 0
            var text = ""
            var length1 = text.length
            var partLength = 4
            var key = 102
            var separatorPosition = -1
            var secondPart = false
            while (true) {
                separatorPosition++
                val part = text.substring(separatorPosition, separatorPosition + partLength)
                strs[idx++] = decodeString(key, toCharArrayForDecode(part))
                separatorPosition += partLength
                if (separatorPosition < length1) {
                    partLength = text[separatorPosition].code
                    continue
                }
                if (secondPart) break
                text = ""
                length1 = text.length
                partLength = 4
                key = 14
                separatorPosition = -1
                secondPart = true
            }
            return strs
        }
    }
}
