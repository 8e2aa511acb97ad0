/*
 * Resolves the platform's logs directory and the application log file, and prunes stale files from
 * a log directory. Paths and message texts come from fixed indexes into a sixteen-entry table that
 * decodeTable builds once at load. The log-file suffix comes lazily from a separate three-entry
 * table. cleanupLogsFolder first removes two files named after the current process id. It then
 * walks the directory, deletes suffix-matching logs beyond the two newest and every entry older
 * than fourteen days, and never touches the application log.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Declared first because top-level initializers run in textual order and logsDirectory indexes
 * this table.
 */
private val decodedStrings: Array<String> = decodeTable()

/**
 * Lazy, so the suffix table is decoded only on first use inside cleanupLogsFolder.
 */
private val logFileSuffix: String by lazy { decodeSuffixTable()[2] }

/**
 * Fixed once at load: on macOS four table entries are appended under the home directory, elsewhere
 * one entry under the app-local data location.
 */
val logsDirectory: File = if (OS.isMac) {
    StandardPaths.home.div(decodedStrings[12]).div(decodedStrings[7]).div(decodedStrings[8]).div(decodedStrings[1])
} else {
    StandardPaths.appLocalDataLocationFile.div(decodedStrings[15])
}

/**
 * The getter rebuilds the child path from logsDirectory on every read.
 */
val appLogFile: File
    get() = logsDirectory.div(decodedStrings[4])

fun cleanupLogsFolder(dir: File) {
    // When set, each cleanup pass stops after its first deletion
    val stopMarker: String? = ApplicationManagerImpl.cleanupStopMarker()
    // Any failure deleting the two process-id files is swallowed so cleanup continues.
    runCatching {
        dir.div("${decodedStrings[3]}${ProcessHandle.current().pid()}${decodedStrings[13]}").delete()
        dir.div("${decodedStrings[2]}${ProcessHandle.current().pid()}${decodedStrings[6]}").delete()
    }

    // The canonical path lets the prefix test skip the application log even when it is reached
    // through a different relative path or a link.
    val toolboxLog = logsDirectory.div(decodedStrings[4]).canonicalPath

    try {
        // walkBottomUp also yields directories and dir itself; an unreadable modification time
        // falls back to now, so that entry counts as brand new and never expires.
        val allLogFiles = dir.walkBottomUp()
            .filterNot { it.canonicalPath.startsWith(toolboxLog) }
            .map {
                it to runCatching { Instant.ofEpochMilli(it.lastModified()) }.getOrElse { Instant.now() }
            }

        // Keeps the two newest log files
        val outdatedLogs = allLogFiles
            .filter {
                it.first.name.endsWith(logFileSuffix)
            }
            .sortedByDescending {
                // Sorting newest first means drop(2) spares the two most recent; with two or fewer
                // matches nothing is deleted here.
                it.second
            }
            .drop(2)
        for (entry in outdatedLogs) {
            Logger.info("${decodedStrings[5]}${entry.first}${decodedStrings[9]}")
            // Failures are ignored per file, so one locked file does not end the loop.
            runCatching { entry.first.delete() }
            if (stopMarker != null) break
        }

        // Removes files older than two weeks
        val expiredFiles = allLogFiles
            .filter {
                // A file modified 15 days ago yields 15 days, which exceeds 14, so it is deleted;
                // this filter ignores the suffix, and File.delete removes only empty directories.
                val diff = Duration.between(it.second, Instant.now())
                diff > Duration.ofDays(14)
            }
        for (entry in expiredFiles) {
            Logger.info("${decodedStrings[11]}${entry.first}${decodedStrings[10]}")
            runCatching { entry.first.delete() }
            if (stopMarker != null) break
        }
    } catch (exception: Throwable) {
        // Any throwable from walking, sorting or deleting is logged as a warning and not
        // propagated.
        Logger.warn(exception, "${decodedStrings[14]}${exception.message}")
    }
}

/**
 * A single-character input gets an extra XOR with 7 before the keyed pass; longer inputs pass
 * through unchanged.
 */
private fun decodeChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 7).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Each char is XORed with the key mixed with a seven-step cycle; with key 24 at index 8
        // the mask is 24 xor 126 = 102.
        chars[index] = (chars[index].code xor (key xor (when (index % 7) {
            0 -> 83
            1 -> 126
            2 -> 46
            3 -> 18
            4 -> 103
            5 -> 30
            else -> 7
        }))).toChar()
    }
    return String(chars).intern()
}

/**
 * Decodes consecutive chunks into successive slots, the first chunk of known length and each later
 * one prefixed by a char whose code gives its length, then switches once to a second data string
 * with its own first length and key.
 */
private fun decodeTable(): Array<String> {
    val table = Array<String>(16) { "" }
    var count = 0
    var data = ""
    var chunkLength = 3
    var key = 24
    var secondPart = false
    var position = 0
    while (true) {
        table[count++] = decodeString(key, decodeChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < data.length) {
            // Each following chunk is prefixed with its length
            chunkLength = data[position++].code
        } else if (!secondPart) {
            secondPart = true
            data = ""
            chunkLength = 28
            key = 60
            position = 0
        } else {
            return table
        }
    }
}

/**
 * Same shape as decodeChars, but the single-char mask is 0x64.
 */
private fun decodeSuffixChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
    }
    return chars
}

private fun decodeSuffixString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // With key 14 at index 0 the mask is 14 xor 13 = 3.
        chars[index] = (chars[index].code xor (key xor (when (index % 7) {
            0 -> 13
            1 -> 22
            2 -> 20
            3 -> 14
            4 -> 35
            5 -> 121
            else -> 100
        }))).toChar()
    }
    return String(chars).intern()
}

/**
 * Single-pass form of decodeTable with fixed key 14 that returns as soon as the data is used up.
 */
private fun decodeSuffixTable(): Array<String> {
    val table = Array<String>(3) { "" }
    var count = 0
    val data = ""
    var chunkLength = 2
    var position = 0
    while (true) {
        table[count++] = decodeSuffixString(14, decodeSuffixChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= data.length) {
            return table
        }
        // Each following chunk is prefixed with its length
        chunkLength = data[position++].code
    }
}
