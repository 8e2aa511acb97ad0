/*
 * File and stream helpers: recursive copy and delete, directory creation with a check, binary-unit
 * size formatting and parsing, measuring a file tree's total size and file count, writes forced to
 * the storage device, and wrapper streams that count bytes, discard data, defer flushing or split
 * large writes. Message prefixes and unit suffixes are read from a private string table that the
 * object's initializer fills once. Every field and method that reads the table therefore depends
 * on that initializer having run first. Apart from the table, the methods keep no shared state and
 * work only through their arguments.
 */
package com.jetbrains.toolbox.util

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import org.tinylog.kotlin.Logger

object FileUtil {

    /** The size of a file or directory, the number of its files, and the free space of its file system. */
    data class DirectoryInfo(val size: Long, val fileCount: Int, val freeSpace: Long)

    /**
     * Indexed by fixed positions throughout the object; every slot holds an empty string until the
     * initializer overwrites it.
     */
    private val strings: Array<String> = Array(39) { "" }

    init {
        // Decodes the string table from its two encoded parts
        var count = 0
        var encoded = ""
        var end = encoded.length
        var chunkLength = 4
        var pos = -1
        var key = 113
        var secondPart = false
        // Each pass decodes one chunk into the next slot. The first chunk's length is preset, and
        // each later chunk's length is the character that follows the chunk before it.
        while (true) {
            // Skips the length character read at the end of the previous pass, or moves from -1 to
            // 0 on the first pass, so the substring starts at the chunk's first character.
            pos++
            strings[count++] = decodeString(key, toCharBuffer(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < end) {
                // The character's code is the length of the next chunk.
                chunkLength = encoded[pos].code
                continue
            }
            // count is never reset, so the second part's entries land in the slots after the first
            // part's.
            if (secondPart) break
            secondPart = true
            encoded = ""
            end = encoded.length
            chunkLength = 24
            pos = -1
            key = 79
        }
    }

    /**
     * Returns without doing anything when the two Files are equal by path name or the source is
     * missing. A file is copied after its target's parent directories are created. A directory is
     * handled child by child, so an empty source directory creates nothing at the target, and an
     * unlistable one is skipped.
     */
    fun copy(from: File, to: File) {
        if (from == to) return
        if (!from.exists()) return
        if (from.isFile) {
            to.parentFile?.mkdirs()
            com.jetbrains.toolbox.copyFile(from, to)
        } else {
            val children = from.listFiles() ?: return
            for (subFile in children) {
                copy(subFile, File(to, subFile.name))
            }
        }
    }


    /**
     * A null argument is a no-op. Only IOException from close is swallowed; other exceptions still
     * propagate.
     */
    fun close(c: Closeable?) {
        if (c == null) return
        try {
            c.close()
        } catch (e: IOException) {
        }
    }

    /** Create directories if they do not exist and throw exception if the path is not a directory afterwards. */
    @Throws(IOException::class)
    fun mkdirs(path: File) {
        // The result of mkdirs is ignored because it is false when the directory already exists;
        // the isDirectory check below decides success instead.
        path.mkdirs()
        if (!path.isDirectory) {
            // Uses a separate message when a regular file occupies the path and when creation
            // failed for any other reason.
            if (path.isFile) {
                throw IOException(strings[36] + path)
            } else {
                throw IOException(strings[10] + path)
            }
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. It returns false at
     * the first child that cannot be removed, leaving the rest of the tree partly deleted. It then
     * tries the file itself up to 10 times, 10 ms apart. A file that no longer exists counts as
     * deleted.
     */
    fun delete(file: File): Boolean {
        //noinspection ConstantConditions
        for (subFile in file.listFiles() ?: emptyArray()) {
            if (!delete(subFile)) return false
        }
        for (i in 0..9) {
            if (!file.delete() && file.exists()) {
                try {
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                }
            } else {
                return true
            }
        }
        return false
    }

    /**
     * Binary units, each 1024 times the previous: MB is 1,048,576 bytes and TB is 2^40.
     */
    val KB = 1024L
    val MB = KB * KB
    val GB = KB * MB
    val TB = KB * GB

    /**
     * These properties can read the table because Kotlin runs property initializers and init
     * blocks in declaration order, and the init block comes first.
     */
    val B_POSTFIX = strings[14]
    val KB_POSTFIX = strings[13]
    val MB_POSTFIX = strings[7]
    val GB_POSTFIX = strings[12]
    val TB_POSTFIX = strings[15]

    /**
     * Uses at most two fraction digits.
     */
    fun formatFileSize(fileSize: Long): String = formatFileSize(fileSize, 2)

    /**
     * Removes every space, including one between the number and the unit, and trims control
     * characters. It then lowercases with the default locale. Two-character suffixes are tried
     * only on values of at least 3 characters and three-character suffixes on at least 4, so the
     * mantissa is never empty. The mantissa is parsed recursively, then multiplied. Without a
     * suffix, toLong is used, so a fractional mantissa throws NumberFormatException. A product too
     * large for Long wraps without an error.
     */
    fun parseFileSize(fileSizeStr: String): Long {
        val compact = fileSizeStr.replace(" ", "")
        var value = compact.trim { it.code <= 32 }.lowercase(Locale.getDefault())

        if (value.length >= 3) {
            if (value.endsWith(strings[8])) {
                val mantis = value.substring(0, value.length - 2)
                return parseFileSize(mantis) * KB
            }
            if (value.endsWith(strings[19])) {
                val mantis = value.substring(0, value.length - 2)
                return parseFileSize(mantis) * MB
            }
            if (value.endsWith(strings[34])) {
                val mantis = value.substring(0, value.length - 2)
                return parseFileSize(mantis) * GB
            }
            if (value.endsWith(strings[6])) {
                val mantis = value.substring(0, value.length - 2)
                return parseFileSize(mantis) * TB
            }
        }

        if (value.length >= 4) {
            if (value.endsWith(strings[32])) {
                val mantis = value.substring(0, value.length - 3)
                return parseFileSize(mantis) * KB
            }
            if (value.endsWith(strings[27])) {
                val mantis = value.substring(0, value.length - 3)
                return parseFileSize(mantis) * MB
            }
            if (value.endsWith(strings[38])) {
                val mantis = value.substring(0, value.length - 3)
                return parseFileSize(mantis) * GB
            }
            if (value.endsWith(strings[21])) {
                val mantis = value.substring(0, value.length - 3)
                return parseFileSize(mantis) * TB
            }
        }

        return value.toLong()
    }

    /**
     * Builds a new format on every call with '.' as the decimal separator. FLOOR rounding means a
     * value is never rounded up into the next unit. For example, 1,048,575 bytes / 1024 =
     * 1023.999…, shown as 1023.99 KB, and 1,572,864 bytes is shown as 1.5 MB. Values below 1024,
     * including negative ones, are shown as plain bytes.
     */
    fun formatFileSize(fileSize: Long, maxFractionDigits: Int): String {
        val df = DecimalFormat()
        val symbols = DecimalFormatSymbols()
        symbols.decimalSeparator = '.'
        df.decimalFormatSymbols = symbols
        df.roundingMode = RoundingMode.FLOOR
        df.maximumFractionDigits = maxFractionDigits

        return when {
            fileSize >= TB -> "${df.format(fileSize.toDouble() / TB)}${TB_POSTFIX}"
            fileSize >= GB -> "${df.format(fileSize.toDouble() / GB)}${GB_POSTFIX}"
            fileSize >= MB -> "${df.format(fileSize.toDouble() / MB)}${MB_POSTFIX}"
            fileSize >= KB -> "${df.format(fileSize.toDouble() / KB)}${KB_POSTFIX}"
            else -> "$fileSize${B_POSTFIX}"
        }
    }

    fun directorySize(repositoryPath: File): DirectoryInfo? {
        // Read before the type checks, so a regular file and a directory report the same
        // free-space figure.
        val free = repositoryPath.usableSpace
        
        // A regular file counts as one file, with its length clamped at zero. A path that is
        // neither a file nor a directory falls through to null.
        if (repositoryPath.isFile) {
            return DirectoryInfo(
                max(0L, repositoryPath.length()),
                1,
                free
            )
        } else if (repositoryPath.isDirectory) {
            try {
                // Atomic holders let the anonymous visitor below update totals that are declared
                // outside it.
                val size = AtomicLong(0)
                val fileCount = AtomicInteger(0)
                val interrupted = AtomicBoolean()
                Files.walkFileTree(repositoryPath.toPath(), object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // Thread.interrupted clears the interrupt flag while checking it. A
                        // pending interrupt stops the walk and makes the result null instead of a
                        // partial total.
                        if (Thread.interrupted()) {
                            interrupted.set(true)
                            return FileVisitResult.TERMINATE
                        }
                        
                        // Only regular entries reach visitFile, so directories add no size and no
                        // count. SimpleFileVisitor's default visitFileFailed rethrows, so one
                        // unreadable entry ends the walk in the catch below.
                        size.addAndGet(max(0L, attrs.size()))
                        fileCount.incrementAndGet()
                        return FileVisitResult.CONTINUE
                    }
                })
                return if (interrupted.get()) null else DirectoryInfo(
                    size.get(),
                    fileCount.get(),
                    free,
                )
            } catch (e: IOException) {
                Logger.warn(e, strings[28] + e.message)
            }
        }
        return null
    }

    
    @Throws(IOException::class)
    fun writeAndFlush(file: File, data: ByteArray) {
        // Creates missing parents and throws if a parent path exists as a regular file.
        file.parentFile?.let { mkdirs(it) }

        file.outputStream().use {
            it.write(data)
            // Forces the data to the device while the stream is still open, before use closes it.
            flush(it)
        }
    }

    /**
     * Null entries are skipped. Any Throwable, including Errors, is logged at info level, and the
     * remaining streams are still flushed.
     */
    fun flushAndCatch(vararg streams: OutputStream?) {
        for (stream in streams) {
            if (stream == null) continue
            try {
                stream.flush()
            } catch (e: Throwable) {
                Logger.info(e, strings[37] + e.message)
            }
        }
    }

    @Throws(IOException::class)
    fun flush(fos: FileOutputStream) {
        // force(true) writes out both content and metadata through the channel, and fd.sync then
        // syncs the descriptor itself.
        fos.channel.force(true)
        fos.fd.sync()
    }

    /**
     * A fun interface, so callers may pass a lambda as the counter.
     */
    fun interface Counter {
        fun inc(count: Long)
    }

    /**
     * Adds each reported byte count to the given AtomicLong.
     */
    private fun fromAtomicLong(counter: AtomicLong): FileUtil.Counter {
        return object: FileUtil.Counter {
            override fun inc(count: Long) {
                counter.addAndGet(count)
            }
        }
    }

    fun countingStream(stream: InputStream, counter:AtomicLong): InputStream = countingStream(stream, fromAtomicLong(counter))
    fun countingStream(stream: OutputStream, counter: AtomicLong): OutputStream = countingStream(stream, fromAtomicLong(counter))

    /**
     * Counts only the bytes actually returned; the -1 at end of stream adds nothing. Only read and
     * close are forwarded, so available() is InputStream's default of 0. The inherited skip reads
     * through read(b, off, len), so skipped bytes are counted too.
     */
    fun countingStream(stream: InputStream, counter: FileUtil.Counter): InputStream {
        return object : InputStream() {
            @Throws(IOException::class)
            override fun read(): Int {
                val result = stream.read()
                if (result >= 0) {
                    counter.inc(1L)
                }
                return result
            }

            @Throws(IOException::class)
            override fun read(b: ByteArray): Int {
                val result = stream.read(b)
                if (result >= 0) {
                    counter.inc(result.toLong())
                }
                return result
            }

            @Throws(IOException::class)
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val result = stream.read(b, off, len)
                if (result >= 0) {
                    counter.inc(result.toLong())
                }
                return result
            }

            @Throws(IOException::class)
            override fun close() {
                stream.close()
            }
        }
    }

    /**
     * Counts after the wrapped write returns, so a write that throws adds nothing. Array writes
     * count the requested length.
     */
    fun countingStream(stream: OutputStream, counter: Counter): OutputStream {
        return object : OutputStream() {
            @Throws(IOException::class)
            override fun write(b: Int) {
                stream.write(b)
                counter.inc(1L)
            }

            @Throws(IOException::class)
            override fun write(b: ByteArray) {
                stream.write(b)
                counter.inc(b.size.toLong())
            }

            @Throws(IOException::class)
            override fun write(b: ByteArray, off: Int, len: Int) {
                stream.write(b, off, len)
                counter.inc(len.toLong())
            }

            @Throws(IOException::class)
            override fun flush() {
                stream.flush()
            }

            @Throws(IOException::class)
            override fun close() {
                stream.close()
            }
        }
    }

    /**
     * Every write overload discards its data.
     */
    fun nullOutputStream(): OutputStream {
        return object : OutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {}
            override fun write(int: Int) {}

            @Throws(IOException::class)
            override fun write(b: ByteArray) {
            }
        }
    }

    /**
     * flush is a no-op, and close only flushes, leaving the wrapped stream open for its owner to
     * close.
     */
    fun noFlushAndFlushOnCloseOutputStream(os: OutputStream): OutputStream {
        return object : OutputStream() {
            @Throws(IOException::class)
            override fun write(b: Int) {
                os.write(b)
            }

            @Throws(IOException::class)
            override fun write(b: ByteArray) {
                os.write(b)
            }

            @Throws(IOException::class)
            override fun write(b: ByteArray, off: Int, len: Int) {
                os.write(b, off, len)
            }

            @Throws(IOException::class)
            override fun flush() {
                // flushing is deferred until close
            }

            @Throws(IOException::class)
            override fun close() {
                os.flush()
            }
        }
    }

    /**
     * Reports end of stream on every call, whatever buffer or length is given.
     */
    fun nullInputStream(): InputStream {
        return object : InputStream() {
            @Throws(IOException::class)
            override fun read(): Int {
                return -1
            }

            @Throws(IOException::class)
            override fun read(b: ByteArray): Int {
                return -1
            }

            @Throws(IOException::class)
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                return -1
            }
        }
    }

    fun streamFromBytes(buff: ByteArray): InputStream {
        return ByteArrayInputStream(buff)
    }

    /**
     * Reading stops at off + len or at the array's end, whichever comes first, as
     * ByteArrayInputStream clamps the range.
     */
    fun streamFromBytes(buff: ByteArray, off: Int, len: Int): InputStream {
        return ByteArrayInputStream(buff, off, len)
    }

    /**
     * Wrap @param os output stream and limit the maximum write size by buffSize for the wrapped os.
     */
    fun limitMaxWriteSize(os: OutputStream, buffSize: Int): OutputStream {
        return object : OutputStream() {
            @Throws(IOException::class)
            override fun write(b: Int) {
                os.write(b)
            }

            @Throws(IOException::class)
            override fun write(b: ByteArray) {
                writeSplit(b, 0, b.size)
            }

            @Throws(IOException::class)
            override fun write(b: ByteArray, off: Int, len: Int) {
                writeSplit(b, off, len)
            }

            @Throws(IOException::class)
            fun writeSplit(b: ByteArray, off: Int, len: Int) {
                var len = len
                var off = off
                while (true) {
                    if (len == 0) break

                    val toWrite = Math.min(len, buffSize)
                    os.write(b, off, toWrite)
                    off += toWrite
                    len -= toWrite

                    Thread.yield()
                }
            }

            @Throws(IOException::class)
            override fun flush() {
                os.flush()
            }

            @Throws(IOException::class)
            override fun close() {
                os.close()
            }
        }
    }
}

/**
 * XORs each character in place with the key xored with a value that cycles through seven fixed
 * entries by index mod 7. It then returns the interned result.
 */
private fun decodeString(i: Int, cs: CharArray): String {
    val l: Int = cs.size
    for (index in 0 until l) {
        val c = cs[index]
        val n: Int =
            when (index % 7) {
            0 -> 67
            1 -> 26
            2 -> 121
            3 -> 5
            4 -> 111
            5 -> 51
            else -> 124
        }
        cs[index] = c.code.xor(i xor n).toChar()
    }
    return String(cs).intern()
}

/**
 * A one-character input has that character XORed with 124 before decoding; longer inputs are
 * returned unchanged.
 */
private fun toCharBuffer(s: String): CharArray {
    var cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = cs[0].code.xor(124).toChar()
    }
    return cs
}
