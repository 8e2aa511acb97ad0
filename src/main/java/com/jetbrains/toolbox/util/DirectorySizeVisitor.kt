/*
 * Walks a file tree and adds each visited file's size and a count of files into atomic counters
 * that the caller supplies, so the caller reads the totals after the walk. If any entry can't be
 * read, the visitor logs a warning, sets the shared failure flag and ends the walk, which leaves
 * the totals partial. The warning text comes from a string table that the companion object builds
 * once.
 */
package com.jetbrains.toolbox.util

import org.tinylog.kotlin.Logger
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The caller owns all three counters, and the atomic types keep updates consistent if the same
 * counters are used from several threads.
 */
class DirectorySizeVisitor(
    private val size: AtomicLong,
    private val files: AtomicInteger,
    private val failed: AtomicBoolean
) : SimpleFileVisitor<Path>() {
    /**
     * Adds the file's size to the running total and counts the file.
     */
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        size.addAndGet(attrs.size())
        files.incrementAndGet()
        return FileVisitResult.CONTINUE
    }

    /**
     * Logs the failure, marks the walk as failed and stops it.
     */
    override fun visitFileFailed(
        file: Path,
        exc: IOException
    ): FileVisitResult {
        Logger.warn(exc, "${STRINGS[4]}$file${STRINGS[0]}${exc.message}")
        failed.set(true)
        // TERMINATE stops the whole walk, so the caller must check failed before trusting size and
        // files.
        return FileVisitResult.TERMINATE
    }

    private companion object {
        /**
         * Built once, when the companion object is initialised.
         */
        private val STRINGS: Array<String?> = decodeStrings()

        // Decodes the packed string table; each chunk is prefixed by its length.
        private fun decodeStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(6)
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u0002'.code
            // Starts at -1 because each slice first increments position, which also steps past the
            // length character in front of later chunks.
            var position = -1
            outer@ while (true) {
                var key = 23
                position++
                var chunk = data.substring(position, position + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    if (stage == 0) {
                        strings[index++] = decoded
                        position += chunkLength
                        if (position < dataLength) {
                            chunkLength = data[position].code
                        } else {
                            break@outer
                        }
                    } else {
                        strings[index++] = decoded
                        position += chunkLength
                        if (position < dataLength) {
                            chunkLength = data[position].code
                            continue@outer
                        }
                        // The first block is used up, so switch to the second block, which has its
                        // own first chunk length and the key 98.
                        data = ""
                        dataLength = "".length
                        chunkLength = '\u0016'.code
                        position = -1
                    }
                    key = 98
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    stage = 0
                }
            }
            return strings
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra XOR with 0x45 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x45).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so index 9 uses the same mask as index
                // 2.
                val mask = when (i % 7) {
                    0 -> 10
                    1 -> 55
                    2 -> 105
                    3 -> 36
                    4 -> 87
                    5 -> 91
                    else -> 69
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
