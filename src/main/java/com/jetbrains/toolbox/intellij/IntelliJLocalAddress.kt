/*
 * Reads the port and token that an IDE writes to a "toolbox.address" file in its config directory.
 * The feed-item overload resolves that directory and passes the file to the file overload, which
 * parses it. Both return null instead of throwing when the directory, the file or its contents are
 * missing or malformed.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import java.io.File
import org.tinylog.kotlin.Logger

class IntelliJLocalAddress(val port: Int, val token: String)

const val INTELLIJ_LOCAL_ADDRESS_FILE = "toolbox.address"

fun parseIntelliJLocalAddress(item: LocalFeedItem): IntelliJLocalAddress? {
    // Any Throwable from resolving the directory is logged at debug level and handled the same way
    // as a missing directory.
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
        // A path that is missing or is a directory returns null without logging.
        if (!file.isFile) return null
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
    } catch (e: Exception) {
        Logger.debug(e) { "Can't read $file" }
        return null
    }
    // Blank lines are dropped before this point, so the port is the first non-blank line and the
    // token the second. For example, "0" or "70000" fails the range check and the method returns
    // null.
    val port = lines.getOrNull(0)?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
    val token = lines.getOrNull(1) ?: return null
    return IntelliJLocalAddress(port, token)
}
