package com.jetbrains.toolbox

import java.io.File

private val STRINGS: Array<String> = decodeStrings()

private val ide_no_platform_update_property: String = STRINGS[6]

val env_idea_vmoptions_file: String =
    STRINGS[9] + (if (OS.isWindows) STRINGS[16] else "") + STRINGS[8]

fun editVmOptions(path: File, editor: VmOptionsEditor.() -> Unit) {
    val vmOptionsEditor = VmOptionsEditor.readVmOptions(path)
    vmOptionsEditor.editor()
    vmOptionsEditor.save(path)
}

/**
 * Returns the common data directory shared by the IDE's config and system paths.
 *
 * @param configPath The configuration path of the IDE
 * @param systemPath The system path of the IDE
 * @return String The path to the common data directory, or an empty string if the paths are not well-formed.
 */
fun getCommonDataFolder(configPath: String?, systemPath: String?) : String {
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) {
        return ""
    }

    val normalizedConfigPath = normalizeVmOptionsPath(configPath)
    val normalizedSystemPath = normalizeVmOptionsPath(systemPath)
    val commonPrefix = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)

    if (normalizedConfigPath != commonPrefix + STRINGS[1]) {
        return ""
    }

    if (normalizedSystemPath != commonPrefix + STRINGS[7]) {
        return ""
    }

    return File(commonPrefix.trimEnd('/')).canonicalPath
}

private fun normalizeVmOptionsPath(path: String) =
    path.trim().replace(STRINGS[4], "").replace("", "")

fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File {
    val applicationDir = item.applicationDir
    return applicationDir.parentFile.div(applicationDir.name + STRINGS[0])
}

fun LiteLocalFeedItem.getVmOptionsPath(): File =
    getChannelVmOptionsPath(this)

fun LiteLocalFeedItem.getPluginsPath() =
    this.applicationDir.let { it.parentFile.div(it.name + STRINGS[11]) }

fun LiteLocalFeedItem.getConfigPath() =
    IntelliJSettings.resolveIntellijConfigDirectory(this)

// Builds the string table from two encoded blocks, each a run of length-prefixed chunks
private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(17)
    var count = 0
    var block = ""
    var length = block.length
    var chunkLength = 10
    var key = 33
    var offset = -1
    var lastBlock = false
    while (true) {
        offset++
        table[count++] = decodeChunk(key, chunkChars(block.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = block[offset].code
        } else if (!lastBlock) {
            block = ""
            length = block.length
            chunkLength = 4
            key = 51
            offset = -1
            lastBlock = true
        } else {
            break
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun chunkChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x65).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 49
            1 -> 107
            2 -> 3
            3 -> 57
            4 -> 108
            5 -> 18
            else -> 101
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
