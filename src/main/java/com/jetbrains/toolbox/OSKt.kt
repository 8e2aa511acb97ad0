/*
 * Works out a description of the Linux distribution and expands environment-variable references
 * inside path strings. The distribution is found once, lazily, by scanning candidate release files
 * in a fixed order and matching a name regex and a version regex against the first one that exists
 * and can be read, falling back to LinuxDistro.Unknown. Expansion runs two regex syntaxes in turn,
 * filling each reference from the process environment, then from a default under the home
 * directory, then leaving the text as it was. All string constants come from two tables that are
 * decoded once, when the file is initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Code reads entries only by fixed index, so the order of entries in the decoded table matters.
 */
private val strings: Array<String> = decodeStrings()
private val releaseStrings: Array<String> = decodeReleaseStrings()

/**
 * Kotlin's default lazy computes this once under synchronization. Each candidate is tried in array
 * order, and the first file that exists and parses without throwing wins.
 */
val linuxOsReleaseInfo: com.jetbrains.toolbox.LinuxDistro by lazy {
    arrayOf(
        releaseStrings[8] to LinuxDistro(releaseStrings[5], releaseStrings[1]),
        releaseStrings[9] to LinuxDistro(releaseStrings[12], releaseStrings[7]),
        releaseStrings[3] to LinuxDistro(releaseStrings[11], releaseStrings[0])
    ).forEach { (path, regexes) ->
            val file = File(path)
            if (file.exists()) {
                try {
                    val info = file.readText()
                    val nameMatch = Regex(regexes.name).find(info)
                    // There are two fallbacks: one when the name regex does not match at all, and
                    // another when it matches but has no capture group 1.
                    val name = if (nameMatch == null) releaseStrings[4]
                               else nameMatch.groupValues.getOrNull(1) ?: releaseStrings[2]
                    // The version becomes empty when it has no match or no group 1, so fullName
                    // then ends with a trailing space.
                    val version = Regex(regexes.version).find(info)?.groupValues?.getOrNull(1) ?: ""
                    val fullName = "$name $version"
                    Logger.info("${releaseStrings[6]}$path${releaseStrings[10]}$fullName")
                    // A non-local return from the lazy block ends the loop, so later candidates
                    // are never read.
                    return@lazy LinuxDistro(name, version)
                } catch (e: Throwable) {
                    // Unreadable release file: try the next one.
                }
            }
        }
    // Reached only when no candidate file exists or each existing one threw while being read or
    // matched.
    LinuxDistro.Unknown
}

private fun toCharArrayForDecode(encoded: String): CharArray {
    val result = encoded.toCharArray()
    // A part of one character gets an extra XOR before the cyclic key is applied.
    if (result.size < 2) result[0] = (result[0].code xor '7'.code).toChar()
    return result
}

/**
 * Decodes the array in place. Each char is XORed with key xor a value picked by its position mod
 * 7, so position 8 uses 8 % 7 = 1 and is XORed with key xor 126.
 */
private fun decodeString(key: Int, encoded: CharArray): String {
    val length = encoded.size
    for (i in 0 until length) {
        val represent = encoded[i].code
        val keyChar = when (i % 7) {
            0 -> 56
            1 -> 126
            2 -> 12
            3 -> 67
            4 -> 103
            5 -> 68
            else -> 55
        }
        encoded[i] = (represent xor (key xor keyChar)).toChar()
    }
    // Interning lets equal decoded strings share one instance.
    return String(encoded).intern()
}

// The string table is stored in two length-prefixed parts, each decoded with its own key.
private fun decodeStrings(): Array<String> {
    // This must equal the total number of parts in both sections, or strs[idx++] goes out of
    // bounds.
    val stringsCount = 14
    val strs = Array(stringsCount) { "" }
    var idx = 0
    var text = ""
    var length1 = text.length
    var partLength = 11
    var key = 55
    var separatorPosition = -1
    var secondPart = false
    while (true) {
        // Starting at -1 makes the first part begin at 0. Later increments step past the length
        // char that follows each part.
        separatorPosition++
        val part = text.substring(separatorPosition, separatorPosition + partLength)
        strs[idx++] = decodeString(key, toCharArrayForDecode(part))
        separatorPosition += partLength
        if (separatorPosition < length1) {
            // The char after a part holds the next part's length as its code value.
            partLength = text[separatorPosition].code
            continue
        }
        // Running out of the second section ends decoding. Running out of the first switches to
        // the second section, which has its own first length and key.
        if (secondPart) break
        text = ""
        length1 = text.length
        partLength = 21
        key = 19
        separatorPosition = -1
        secondPart = true
    }
    return strs
}

private fun toCharArrayForReleaseDecode(encoded: String): CharArray {
    val result = encoded.toCharArray()
    if (result.size < 2) result[0] = (result[0].code xor '.'.code).toChar()
    return result
}
private fun decodeReleaseString(key: Int, encoded: CharArray): String {
    val length = encoded.size
    for (i in 0 until length) {
        val represent = encoded[i].code
        val keyChar = when (i % 7) {
            0 -> 54
            1 -> 67
            2 -> 66
            3 -> 82
            4 -> 1
            5 -> 112
            else -> 46
        }
        encoded[i] = (represent xor (key xor keyChar)).toChar()
    }
    return String(encoded).intern()
}
// The string table is stored in two length-prefixed parts, each decoded with its own key.
private fun decodeReleaseStrings(): Array<String> {
    // Same layout as the other table, with 13 entries, its own keys and its own cyclic values.
    val stringsCount = 13
    val strs = Array(stringsCount) { "" }
    var idx = 0
    var text = ""
    var length1 = text.length
    var partLength = 32
    var key = 42
    var separatorPosition = -1
    var secondPart = false
    while (true) {
        separatorPosition++
        val part = text.substring(separatorPosition, separatorPosition + partLength)
        strs[idx++] = decodeReleaseString(key, toCharArrayForReleaseDecode(part))
        separatorPosition += partLength
        if (separatorPosition < length1) {
            partLength = text[separatorPosition].code
            continue
        }
        if (secondPart) break
        text = ""
        length1 = text.length
        partLength = 20
        key = 18
        separatorPosition = -1
        secondPart = true
    }
    return strs
}
private fun resolveEnvironmentVariable(name: String, match: String): String {
    // On Windows, one name is redirected: the value of a different variable is returned directly,
    // with no default or fallback.
    if (OS.isWindows && name == strings[3]) {
        return System.getenv(strings[0])
    }
    // Priority is the real environment value, then a home-relative default, then the untouched
    // matched text, so unknown references stay as written.
    return System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: match
}

/**
 * Only three names have defaults, each a path joined under StandardPaths.home and returned as an
 * absolute path. Any other name yields null.
 */
private fun defaultEnvironmentVariableValue(name: String) = when (name) {
    strings[8] -> StandardPaths.home / strings[4]
    strings[7] -> StandardPaths.home / strings[5]
    strings[10] -> StandardPaths.home / strings[11] / strings[9]
    else -> null
}?.absolutePath

@JvmField
val versionRegex: String = strings[13]

/**
 * The second syntax runs on the output of the first, so a value added in the first pass that holds
 * a second-syntax reference is expanded too. Group 1 of each match is the variable name.
 */
fun expandEnvironmentVariables(path: String) =
    Regex(strings[2]).replace(path) {
        resolveEnvironmentVariable(it.groupValues[1], it.value)
    }.replace(Regex(strings[1])) {
        resolveEnvironmentVariable(it.groupValues[1], it.value)
    }
