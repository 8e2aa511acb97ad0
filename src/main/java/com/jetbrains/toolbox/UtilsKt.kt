/*
 * Collects file, path, URL and string helpers used across the program. Most log messages, URL
 * prefixes, query keys and regex patterns come from decodedStrings, which is built from two
 * encoded blobs when the file's top-level properties initialize. The regexes at the bottom depend
 * on it, so it must stay declared first. The file helpers mostly log a failure and fall back
 * rather than stop: copyRecursively falls back to the standard library copy, and moveFile falls
 * back from a rename to a native move and then to copy and delete.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

private val decodedStrings: Array<String> = decodeStringTable()

/**
 * Builds the string table from two encoded blobs. Each blob holds segments, every segment after the
 * first being preceded by a char that gives its length.
 */
private fun decodeStringTable(): Array<String> {
    // Has 89 slots, filled in order across both blobs, so the second blob's entries follow the
    // first's.
    val table = arrayOfNulls<String>(89)
    var count = 0
    // Each triple gives a blob, the length of its first segment and its key.
    for ((blob, firstLength, key) in listOf(Triple("", 6, 39), Triple("", 4, 70))) {
        var length = firstLength
        var index = 0
        while (true) {
            // With a first length of 6, chars 0 to 5 become one entry, index moves to 6, the char
            // there gives the next length and reading resumes at 7.
            table[count++] = decodeString(key, toXorChars(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) break
            length = blob[index].code
            index++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun toXorChars(s: String): CharArray {
    val result = s.toCharArray()
    // A one-char segment gets an extra XOR with 0x27 before decodeString runs.
    if (result.size < 2) result[0] = (result[0].code xor 0x27).toChar()
    return result
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles over seven values by position, and each char is XORed with the key XORed
        // with its mask.
        val mask = when (i % 7) {
            0 -> 46
            1 -> 64
            2 -> 83
            3 -> 76
            4 -> 74
            5 -> 50
            else -> 39
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

fun File.isEmptyDirectory(): Boolean {
    if (!isDirectory) return false
    // Only the first directory entry is requested, and use closes the stream; a non-directory
    // never counts as empty.
    return Files.newDirectoryStream(this.toPath()).use { dirStream -> !dirStream.iterator().hasNext() }
}
/**
 * Returns the single item whose applicationType equals vsId; no match and a second match both give
 * null.
 */
fun findVsFeedItem(localDetectedFeed: List<LocalFeedItem>, vsId: String): LocalFeedItem? {
    var result: LocalFeedItem? = null
    var first = true
    for (e in localDetectedFeed) {
        if (e.applicationType == vsId) {
            if (first) {
                result = e
                first = false
            } else {
                return null // more than one match
            }
        }
    }
    return result
}
/**
 * Copies fromFile's modification time to toFile; the result of setLastModified is not checked.
 */
fun syncTimestamp(fromFile: File, toFile: File) {
    val ts = fromFile.lastModified()
    if (ts >= 0) {
        toFile.setLastModified(ts)
    }
}
/**
 * Walks the source tree top-down, so each directory is made before its files; files keep their
 * attributes and symbolic links are not followed, and with no replace option an existing target
 * file makes Files.copy throw. Any failure is logged and the whole copy runs again through the
 * standard library's copyRecursively, whose own failure propagates; the timestamp is synced only
 * when the first pass succeeds.
 */
fun copyRecursively(sourcePath: File, targetPath: File, syncTimestamp: Boolean = false) {
    try {
        if (sourcePath.isDirectory) {
            if (!targetPath.exists()) {
                targetPath.mkdirs()
            }
        }
        sourcePath.walkTopDown().forEach { source ->
            val target = targetPath / (source.toRelativeString(sourcePath))
            if (!source.isDirectory) {
                Files.copy(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS
                )
            } else {
                target.mkdirs()
            }
        }
        if (syncTimestamp) {
            com.jetbrains.toolbox.syncTimestamp(sourcePath, targetPath)
        }
    } catch (t: Throwable) {
        Logger.error(t, decodedStrings[37] + sourcePath + decodedStrings[69] + targetPath + decodedStrings[64] + t.message + decodedStrings[22])
        sourcePath.copyRecursively(targetPath)
    }
}

private fun max(i1: Instant, i2: Instant): Instant {
    return if (i1.isAfter(i2)) {
        i1
    } else {
        i2
    }
}

/**
 * Only sizes passed to visitFile are summed, so directories add no size, while the latest modified
 * and access times come from files and directories alike; unreadable entries are skipped, so an
 * empty or unreadable tree gives 0 and EPOCH.
 */
fun getDirectoryInfo(directory: File): DirectoryInfo {
    var totalSize = 0L
    var totalLastModified = Instant.EPOCH
    var totalLastAccessed = Instant.EPOCH

    Files.walkFileTree(directory.toPath(), object : FileVisitor<Path> {
        override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE

        override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
            totalSize += attrs.size()
            totalLastModified = max(totalLastModified, attrs.lastModifiedTime().toInstant())
            totalLastAccessed = max(totalLastAccessed, attrs.lastAccessTime().toInstant())
            return FileVisitResult.CONTINUE
        }

        override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE

        override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes): FileVisitResult {
            totalLastModified = max(totalLastModified, attrs.lastModifiedTime().toInstant())
            totalLastAccessed = max(totalLastAccessed, attrs.lastAccessTime().toInstant())
            return FileVisitResult.CONTINUE
        }
    })

    return DirectoryInfo(totalSize, totalLastModified, totalLastAccessed)
}
/**
 * EPOCH, the start value in getDirectoryInfo, counts as invalid, so a time found nowhere reads as
 * unset.
 */
fun Instant.isValid(): Boolean {
    return this.isAfter(Instant.EPOCH)
}
fun getProtocol(remoteUrl: String): String? {
    // Prefixes are tested in order and the first match wins; a URL matching none gives null.
    return when {
        remoteUrl.startsWith(decodedStrings[27]) -> decodedStrings[46]
        remoteUrl.startsWith(decodedStrings[79]) -> decodedStrings[23]
        remoteUrl.startsWith(decodedStrings[66]) -> decodedStrings[67]
        remoteUrl.startsWith(decodedStrings[65]) -> decodedStrings[25]
        else -> null
    }
}
/**
 * Pairs are URL-decoded as UTF-8 and kept only when they split into exactly two parts; for a
 * repeated key the last pair wins, and a URI without a query gives an empty map.
 */
fun URI.parseQuery(): Map<String, String> {
    return this.query?.let {
        it.split("").mapNotNull { pair ->
            pair.split("").map { part -> URLDecoder.decode(part, Charsets.UTF_8) }.takeIf { parts -> parts.size == 2 }
        }.associate { it[0] to it[1] }
    } ?: emptyMap()
}
fun URI.toOAuthResponse(): OAuth2Response {
    // Each of the six fields is read by its key, and a missing parameter becomes null.
    return parseQuery().run {
        OAuth2Response(
            get(decodedStrings[85]),
            get(decodedStrings[49]),
            get(decodedStrings[31]),
            get(decodedStrings[82]),
            get(decodedStrings[17]),
            get(decodedStrings[19])
        )
    }
}
fun getMacAppUnderDirectory(directory: File): File {
    // Only subdirectories whose name ends with a table suffix count; a null listing, no match or
    // more than one match each throw IllegalStateException.
    val dirListing = directory.listFiles { dir: File, name: String ->
        name.endsWith(decodedStrings[20]) && File(dir, name).isDirectory
    } ?: throw IllegalStateException(decodedStrings[34] + directory.toString() + decodedStrings[81])
    return when {
        dirListing.isEmpty() -> {
            throw IllegalStateException(decodedStrings[10] + directory.toString() + "")
        }
        dirListing.size > 1 -> {
            throw IllegalStateException(decodedStrings[77] + directory.toString() + decodedStrings[48] + dirListing.joinToString { it.name })
        }
        else -> dirListing.single()
    }
}
fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    // A plain rename is tried first; on Windows a failed rename is retried with MoveFileEx, and if
    // that fails too the error is logged and the copy fallback follows.
    val moved = sourcePath.renameTo(targetPath)
    if (!moved) {
        if (OS.isWindows) {
            val lpExistingFileName = sourcePath.canonicalPath
            val lpNewFileName = targetPath.canonicalPath
            // 1 = MOVEFILE_REPLACE_EXISTING
            if (!Kernel32.INSTANCE.MoveFileEx(lpExistingFileName, lpNewFileName, WinDef.DWORD(1L))) {
                val error = Kernel32Util.getLastErrorMessage()
                Logger.error(decodedStrings[4] + sourcePath + decodedStrings[87] + targetPath + decodedStrings[55] + error)
            } else {
                return
            }
        }
        if (copyAsLastAttempt) {
            try {
                // The source is deleted only after the copy returns; any failure here is rethrown
                // with the original as its cause.
                copyRecursively(sourcePath, targetPath, syncTimestamp = true)
                sourcePath.deleteRecursively()
            } catch (t: Throwable) {
                throw Exception(decodedStrings[68] + sourcePath + decodedStrings[87] + targetPath + decodedStrings[55] + t.message, t)
            }
        } else {
            // With copyAsLastAttempt false, a move that neither rename nor MoveFileEx managed ends
            // in an exception.
            throw Exception(decodedStrings[45] + sourcePath + decodedStrings[87] + targetPath)
        }
    }
}
fun copyFile(fromFile: File, toFile: File, syncTimestamp: Boolean = false) {
    // copyTo throws if toFile already exists, since overwriting is off by default.
    fromFile.copyTo(toFile)
    if (syncTimestamp) {
        com.jetbrains.toolbox.syncTimestamp(fromFile, toFile)
    }
    // On systems other than Windows, an executable source makes the copy executable for its owner
    // only.
    if (!OS.isWindows && fromFile.canExecute()) {
        toFile.setExecutable(true, true)
    }
}
fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
    // A path holding a forbidden fragment is rejected outright, as is an absolute path; the rest
    // is canonicalized, which resolves dot segments and symbolic links, and must start with the
    // root's canonical path, compared ignoring case on Windows.
    if (relativePath.contains(decodedStrings[21]) || relativePath.contains("")) {
        throw IllegalStateException(decodedStrings[40] + relativePath)
    }

    val relativeFile = File(relativePath)
    if (relativeFile.isAbsolute) {
        throw IllegalStateException(decodedStrings[58] + relativePath)
    }

    val pathUnderRoot = File(rootDirectory, relativePath).canonicalPath
    if (!pathUnderRoot.startsWith(rootDirectory.canonicalPath, OS.isWindows)) {
        throw IllegalStateException(decodedStrings[73] + pathUnderRoot + decodedStrings[53] + rootDirectory.path + "")
    }
    return File(pathUnderRoot)
}
fun removeDirectoryRecursive(path: File) {
    path.deleteRecursively()
}
/**
 * A missing file gives an empty map; one known section header is skipped, and any other section
 * header stops reading.
 */
fun parseDesktopFile(file: File): Map<String, String> {
    val result = mutableMapOf<String, String>() // LinkedHashMap
    if (!file.exists()) return result
    for (line in file.readLines()) {
        if (line.startsWith("") || line.length == 0) {
            continue
        } else if (desktopFileSectionRegex.matchEntire(line) != null) {
            if (line == decodedStrings[7]) {
                continue
            }
            // any other section ends the parsing
            break
        }

        // Splitting only at the first '=' keeps later ones in the value, e.g. Exec=run --opt=1
        // gives key Exec and value run --opt=1; a repeated key keeps its last value.
        val entryPair = line.split('=', limit = 2)
        if (entryPair.size == 2) {
            result[entryPair[0]] = entryPair[1]
        }
    }
    return result
}
fun getPresentablePath(path: String): String {
    // Table tokens are replaced or removed before the File overload canonicalizes the path.
    val adjustedPath = path.replace(decodedStrings[28], StandardPaths.home.canonicalPath)
            .replace(decodedStrings[50], "")
            .replace(decodedStrings[78], "")
    return getPresentablePath(File(adjustedPath))
}
fun getPresentablePath(path: File): String {
    val canonicalPath = path.canonicalPath
    // Outside Windows every occurrence of the home canonical path is replaced; on Windows the
    // canonical path is returned unchanged.
    return if (!OS.isWindows) {
        canonicalPath.replace(StandardPaths.home.canonicalPath, "")
    } else {
        canonicalPath
    }
}
fun getIconUrlFromExe(exePath: File): String {
    // A cached result is returned at once; failures and null icons return an empty string without
    // caching, so they are tried again on the next call.
    iconsCache[exePath]?.let { return it }

    val icon = try {
        Win32Integration.extractIcon(exePath)
    } catch (t: Throwable ) {
        Logger.warn(t, decodedStrings[39] + exePath)
        return ""
    } ?: return ""

    val iconType = if (Win32Integration.isPNG(icon)) {
        decodedStrings[36]
    } else {
        decodedStrings[84]
    }
    val base64Icon = Base64.getEncoder().encodeToString(icon)
    // putIfAbsent keeps the value of whichever thread stored first and returns that value.
    val result = decodedStrings[11] + iconType + decodedStrings[38] + base64Icon
    return iconsCache.putIfAbsent(exePath, result) ?: result
}
/**
 * The maximum allowed length that can be used for a filename.
 */
const val SHELL_LINK_NAME_MAX_LENGTH = 140
fun String.toURI(): URI? {
    // A syntax error in the string is logged as a warning and gives null instead of an exception.
    return try {
        URI(this)
    } catch (t: Throwable) {
        Logger.warn(decodedStrings[6] + this)
        null
    }
}

fun isAllowedFilename(filename: String): Boolean {
    // A name that is empty or longer than 140 chars fails; otherwise the whole name must match the
    // regex, which gets an extra part on Windows.
    return if (filename.isEmpty()) false
    else if (filename.length > SHELL_LINK_NAME_MAX_LENGTH) false
    else allowedFilenameCharsRegexp.matches(filename)

}
fun replaceRestrictedCharsAndTruncate(string: String): String {
    if (string.isEmpty()) return ""
    // Restricted chars are replaced, underscores are trimmed from both ends, and the result is cut
    // to at most 90 chars; e.g. a 120-char result keeps its first 90.
    return restrictedChars.replace(string, "").trimStart('_').trimEnd('_').run {
        substring(0, CUSTOM_NAME_MAX_LENGTH.coerceAtMost(length))
    }
}

/**
 * Runs action and logs any Throwable with the prefix and its message; nothing is rethrown.
 */
@Deprecated("Please use local logger instead!")
fun catchAndLogException(prefix: String = decodedStrings[24], action: () -> Unit) {
    try {
        action()
    } catch (t: Throwable) {
        Logger.error(t, prefix + t.message)
    }
}
fun <T> List<T>.deepEquals(other: List<T>): Boolean {
    // The size check stops zip, which ends at the shorter list, from treating [1, 2] and [1, 2, 3]
    // as equal.
    return this.size == other.size && this.zip(other).all { it.first == it.second }
}

fun getDurationTracer(): () -> String {
    val start = Instant.now()
    val suffix = DurationTracerStrings.suffix
    // Each call of the returned lambda measures from the same start and reports at least 1 ms,
    // e.g. a call made at once gives 1 plus the suffix.
    return { Duration.between(start, Instant.now()).toMillis().coerceAtLeast(1).toString() + suffix }
}

/**
 * Shared across threads, so lookups and stores go through a ConcurrentHashMap.
 */
private val iconsCache = ConcurrentHashMap<File, String>()

private val allowedFilenameCharsRegexp =
    Regex(decodedStrings[56] + (if (OS.isWindows) decodedStrings[54] else "") + "")
private val restrictedChars = Regex(decodedStrings[51])
const val CUSTOM_NAME_MAX_LENGTH = 90
private val desktopFileSectionRegex = Regex(decodedStrings[60])

/**
 * Holds the encoded text appended by the duration tracer; decoded on first use.
 */
private object DurationTracerStrings {
    val suffix: String = decode(108, toXorCharArray(""))

    private fun toXorCharArray(s: String): CharArray {
        val result = s.toCharArray()
        // A one-char string gets an extra XOR with 0x1d before decode runs.
        if (result.size < 2) result[0] = (result[0].code xor 0x1d).toChar()
        return result
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Uses the same position-based scheme as decodeString with its own seven masks; the
            // suffix is decoded with key 108.
            val mask = when (i % 7) {
                0 -> 105
                1 -> 23
                2 -> 110
                3 -> 14
                4 -> 80
                5 -> 86
                else -> 29
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
