package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

private val integrationStrings: List<String> = ArrayList<String>(2).also {
    decodeStringTable("", 92, 121, 0x3f, intArrayOf(40, 122, 112, 60, 103, 106, 63), it)
}

interface OSIntegrationManager {

    fun openUrl(url: String)
    fun openLogFile()
    fun locateToolLogFile(logsDirectoryPath: File, logFileName: String = integrationStrings[1]): Boolean
    fun openPath(path: String)
    fun openEventLog(eventLogPath: String)
    fun editFile(filename: String)
    fun getFileManagerName(): String
    fun getFromClipboard(): String
    fun setToClipboard(text: String)
    fun openSystemProxySettings()

    /**
     * Finds old configuration directories and files matching [patterns].
     *
     * @return A list of found pair(s) of path-candidates.
     * */
    fun getOldPaths(patterns: List<String>): List<Pair<String, File>>

    /**
     * @param [config] Configuration which depends on the product (see [IntelliJConfiguration])
     */
    fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String>
}

/**
 * Decodes one encoded string: a single character is masked first, then every character
 * is xored with [key] and the mask for its position.
 */
private fun decodeString(key: Int, encoded: String, singleCharMask: Int, masks: IntArray): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * Decodes a table of encoded strings into [into]; each entry is followed by the length of the next one.
 */
private fun decodeStringTable(
    data: String,
    firstLength: Int,
    key: Int,
    singleCharMask: Int,
    masks: IntArray,
    into: MutableList<String>
) {
    var length = firstLength
    var position = -1
    while (true) {
        position++
        into.add(decodeString(key, data.substring(position, position + length), singleCharMask, masks))
        position += length
        if (position >= data.length) {
            break
        }
        length = data[position].code
    }
}
