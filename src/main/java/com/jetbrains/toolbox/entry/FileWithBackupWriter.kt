/*
 * Wraps a tinylog FileWriter so that, when the writer is built, the existing log file is first
 * checked against a size policy. If the policy would not continue that file, it is compressed into
 * a zip archive beside it and then deleted. The constructor calls backupIfNeeded with a size and a
 * file name read from the writer properties, looked up through keys in a string table, and then
 * gives the same properties to FileWriter. Every later call goes straight to that FileWriter. Two
 * private string tables are built once at load by cutting a blob into segments and passing each
 * through a mask step and an XOR unmask step.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

// String table of the writer, decoded from two length-prefixed blobs with different keys.
private val writerStrings: Array<String> = run {
    val table = Array(6) { "" }
    var index = 0
    var blob = ""
    var key = 120
    var secondBlob = false
    var segmentLength = '\u0004'.code
    var pos = -1
    while (true) {
        pos++
        table[index++] = unmaskWriterString(key, maskWriterString(blob.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < blob.length) {
            segmentLength = blob[pos].code
            continue
        }
        // When the first blob ends, the loop switches once to the second blob, its key and a new
        // first length, and it stops when that blob also ends.
        if (secondBlob) break
        blob = ""
        key = 3
        secondBlob = true
        segmentLength = '\b'.code
        pos = -1
    }
    table
}

private fun maskWriterString(s: String): CharArray {
    val chars = s.toCharArray()
    // Only single-char segments get the extra XOR with 0x2f, and longer segments pass through
    // unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2f).toChar()
    }
    return chars
}

private fun unmaskWriterString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The salt repeats every 7 positions and is combined with the key, so for key 120 the char
        // at index 0 is XORed with 120 xor 33 = 89.
        val salt = when (index % 7) {
            0 -> 33
            1 -> 113
            2 -> 119
            3 -> 98
            4 -> 103
            5 -> 4
            else -> 47
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

class FileWithBackupWriter(properties: Map<String, String>) : Writer {
    private val writer: FileWriter

    companion object {
        // String table of the companion, decoded from one length-prefixed blob.
        private val backupStrings: Array<String> = run {
            val table = Array(3) { "" }
            var index = 0
            val blob = ""
            var segmentLength = '\b'.code
            var pos = -1
            while (true) {
                pos++
                table[index++] = unmaskBackupString(5, maskBackupString(blob.substring(pos, pos + segmentLength)))
                pos += segmentLength
                if (pos >= blob.length) {
                    break
                }
                segmentLength = blob[pos].code
            }
            table
        }

        private fun maskBackupString(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        private fun unmaskBackupString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 121
                    1 -> 114
                    2 -> 43
                    3 -> 109
                    4 -> 34
                    5 -> 27
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Returns true when the size policy would not continue the existing file, which is the
         * only case where a backup is attempted and the log is deleted.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val shouldBackup = !SizePolicy(size).continueExistingFile(filename)
            if (shouldBackup) {
                val log = File(filename)
                val gz = File(filename + backupStrings[2])
                // Any earlier archive with the same name is removed before the new one is written.
                if (gz.exists()) gz.delete()
                try {
                    FileOutputStream(gz).use { fos ->
                        ZipOutputStream(fos).use { zipOut ->
                            FileInputStream(log).use { fis ->
                                val ba = ByteArray(1024 * 4)
                                var length: Int
                                val zipEntry = ZipEntry(log.name)
                                zipOut.putNextEntry(zipEntry)
                                // The file is copied in 4096-byte chunks, and only the bytes
                                // actually read are written, so a short final chunk adds no
                                // padding.
                                while (fis.read(ba).also { length = it } != -1) {
                                    zipOut.write(ba, 0, length)
                                }
                                zipOut.closeEntry()
                            }
                        }
                    }
                } catch (e: Throwable) {
                }
                // This delete runs after the try, so it happens whether or not writing the zip
                // succeeded.
                log.delete()
            }
            return shouldBackup
        }
    }

    /**
     * The backup runs before FileWriter opens the file. Any failure in it, including a missing
     * file-name property caught through the !! check, is ignored, and the writer is still created.
     */
    init {
        try {
            backupIfNeeded(
                properties.getOrDefault(writerStrings[2], writerStrings[3]),
                properties[writerStrings[0]]!!
            )
        } catch (e: Throwable) {
        }
        writer = FileWriter(properties)
    }

    /**
     * Each Writer method forwards to the wrapped FileWriter, which owns the file handle.
     */
    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> {
        return writer.requiredLogEntryValues
    }

    override fun write(logEntry: LogEntry) {
        writer.write(logEntry)
    }

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }
}
