package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * The address that a running IDE leaves in its config directory so that this program can tell its requests apart.
 */
class IntelliJLocalAddress(val port: Int, val token: String)

/**
 * The file, in the IDE's config directory, that holds the IDE's local address: the port on the first line
 * and the token on the second.
 */
const val INTELLIJ_LOCAL_ADDRESS_FILE = "toolbox.address"

/**
 * Reads the local address of the IDE [item]; null when the IDE has left none or it can't be read.
 */
fun parseIntelliJLocalAddress(item: LocalFeedItem): IntelliJLocalAddress? {
    val configDir = try {
        IntelliJSettings.resolveIntellijConfigDirectory(item)
    } catch (e: Throwable) {
        Logger.debug(e) { "No config directory for $item" }
        null
    } ?: return null
    return parseIntelliJLocalAddress(File(configDir, INTELLIJ_LOCAL_ADDRESS_FILE))
}

internal fun parseIntelliJLocalAddress(file: File): IntelliJLocalAddress? {
    val lines = try {
        if (!file.isFile) return null
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
    } catch (e: Exception) {
        Logger.debug(e) { "Can't read $file" }
        return null
    }
    val port = lines.getOrNull(0)?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
    val token = lines.getOrNull(1) ?: return null
    return IntelliJLocalAddress(port, token)
}
