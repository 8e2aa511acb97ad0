/*
 * Detects the host platform once, when the object initializes, and exposes OS names, kernel and
 * glibc versions, CPU architecture, desktop session variables, the process ID, the Windows ANSI
 * charset and the running executable. Every string constant comes from decodeStringTable, which
 * slices each packed part into chunks and passes each chunk through maskSingleChar and then
 * xorChars. Properties initialize in textual order, so each table is built before the fields that
 * index it. Lazy properties put off work that reads flags declared further down. The charset
 * lookup reads the retry flag set through setRetryEnabled.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object OS {

    // When set, the system charset lookup keeps trying the remaining name prefixes after a failure
    private var retryCharsets: Boolean = false

    /**
     * Runs after retryCharsets has been initialized to false and before the string tables are
     * built, so retries start enabled.
     */
    init {
        setRetryEnabled(true)
    }

    private val encodedStrings: Array<String> = decodeStringTable(
        18,
        arrayOf("", ""),
        intArrayOf(100, 16),
        intArrayOf(7, 2),
        0x77,
        intArrayOf(111, 102, 80, 61, 25, 71, 119)
    )

    @JvmField
    val MAC_OS: String = encodedStrings[3]

    @JvmField
    val WINDOWS: String = encodedStrings[14]

    @JvmField
    val LINUX: String = encodedStrings[8]

    /**
     * Evaluated during object initialization, so on an unrecognized platform this exception makes
     * the whole object fail to initialize.
     */
    val kernelName: String = when {
        Platform.isLinux() -> encodedStrings[17]
        Platform.isMac() -> encodedStrings[6]
        Platform.isWindows() -> encodedStrings[13]
        else -> throw IllegalStateException(encodedStrings[1])
    }

    val type: String = when {
        Platform.isLinux() -> encodedStrings[7]
        // On macOS this yields the same table entry as MAC_OS.
        Platform.isMac() -> encodedStrings[3]
        Platform.isWindows() -> encodedStrings[11]
        else -> encodedStrings[0]
    }

    val PID: Long = ProcessHandle.current().pid()

    val kernelVersion: Version
        get() = Version(fullKernelVersion)

    val fullKernelVersion: String
        get() = System.getProperty(encodedStrings[5]) ?: encodedStrings[12]

    val nameAndVersion: String
        get() {
            var releaseInfo = "$kernelName $fullKernelVersion"

            // For a known Linux distribution, its name, version and a separator are put in front
            // of the kernel text.
            if (isLinux && linuxOsReleaseInfo != LinuxDistro.unknown)
                releaseInfo = "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version}${encodedStrings[16]}$releaseInfo"

            return releaseInfo
        }

    private val cpuArchStrings: Array<String> = decodeStringTable(
        2,
        arrayOf(""),
        intArrayOf(116),
        intArrayOf(3),
        0x51,
        intArrayOf(85, 108, 38, 91, 93, 7, 81)
    )

    /**
     * Lazy because isArm64 and isMac are declared below; an eager initializer would read them
     * before they are set and see false. A macOS process running under translation reports the
     * same value as native arm64.
     */
    val cpuArch: String by lazy {
        if (isArm64 || (isMac && NativeInteropMacOs.processIsTranslated())) {
            cpuArchStrings[1]
        } else {
            cpuArchStrings[0]
        }
    }

    private val armArchName: String = xorChars(42, maskSingleChar("", 0x69), intArrayOf(108, 63, 32, 29, 95, 106, 105))

    val isMacArm: Boolean by lazy {
        Platform.isMac() && cpuArch == armArchName
    }

    val isMac: Boolean = Platform.isMac()
    val isLinux: Boolean = Platform.isLinux()
    val isWindows: Boolean = Platform.isWindows()

    private val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()

    /**
     * Recomputed on every read; any Throwable from the native call is logged and reported as
     * Version.ZERO, the same value returned on other platforms.
     */
    val glibcVersion: Version
        get() = if (isLinux) {
            try {
                Version(LibC.INSTANCE.gnu_get_libc_version())
            } catch (e: Throwable) {
                Logger.error(e, encodedStrings[15])
                Version.ZERO
            }
        } else Version.ZERO

    /**
     * An unset variable becomes an empty string, so later checks such as contains never see null.
     */
    val xdgCurrentDesktop: String = System.getenv(encodedStrings[2]) ?: ""

    private val xdgSessionDesktop: String = System.getenv(encodedStrings[9]) ?: ""

    private val xdgSessionType: String = System.getenv(encodedStrings[4]) ?: ""

    val isLinuxWayland: Boolean = xdgSessionType.contains(encodedStrings[10])

    private val charsetStrings: Array<String> = decodeStringTable(
        9,
        arrayOf("", ""),
        intArrayOf(66, 23),
        intArrayOf(50, 14),
        0x77,
        intArrayOf(101, 6, 105, 90, 61, 87, 119)
    )

    val systemCharset: Charset by lazy {
        // The retry flag is read once, at first access; later calls to setRetryEnabled do not
        // change the cached charset.
        val retry = isRetryEnabled()
        if (!isWindows) {
            Charset.defaultCharset()
        } else {
            val codepage = Win32Nls.INSTANCE.GetACP()
            // Code page 65001 maps straight to UTF-8; any other code page is tried as each prefix
            // followed by its number, e.g. 1252 becomes the prefix plus "1252".
            if (codepage == 65001) {
                Charsets.UTF_8
            } else {
                val encodings = arrayOf(charsetStrings[3], charsetStrings[2], charsetStrings[8], charsetStrings[6], charsetStrings[1])
                for (part in encodings) {
                    try {
                        val charset = Charset.forName("$part$codepage")
                        Logger.info("${charsetStrings[7]}$charset${charsetStrings[5]}$codepage")
                        return@lazy charset
                    } catch (e: Throwable) {
                        // Without retry, the first rejected name ends the search and the JVM
                        // default charset is used.
                        if (!retry) break
                    }
                }

                Charset.defaultCharset()
            }
        }
    }

    val applicationExecutable: File
        get() {
            return if (isWindows) {
                val pid = Kernel32.INSTANCE.GetCurrentProcessId()
                // inOutCount starts at the buffer capacity of 260 and on return holds the number
                // of characters written, which bounds the string; the handle is closed before the
                // File is built.
                val processHandle = Kernel32.INSTANCE.OpenProcess(1024, false, pid)
                val outBuffer = CharArray(260)
                val inOutCount = IntByReference(outBuffer.size)
                Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, outBuffer, inOutCount)
                Kernel32.INSTANCE.CloseHandle(processHandle)
                File(String(outBuffer, 0, inOutCount.value))
            } else {
                StandardPaths.getApplicationFile()
            }
        }

    @JvmStatic
    fun setRetryEnabled(value: Boolean) {
        retryCharsets = value
    }

    @JvmStatic
    fun isRetryEnabled(): Boolean = retryCharsets

    @JvmStatic
    fun isRetryDisabled(): Boolean = !isRetryEnabled()
}

/**
 * Decodes a string table stored as parts of length-prefixed chunks, each part with its own key.
 */
internal fun decodeStringTable(
    size: Int,
    parts: Array<String>,
    keys: IntArray,
    firstChunkLengths: IntArray,
    mask: Int,
    table: IntArray
): Array<String> {
    // Entries are filled in order across all parts, so the chunks must add up to exactly size for
    // the unchecked cast to leave no nulls.
    val result = arrayOfNulls<String>(size)
    var index = 0
    for (part in parts.indices) {
        val data = parts[part]
        var chunkLength = firstChunkLengths[part]
        // Starting at -1 lets the loop's increment skip the length character before each later
        // chunk; e.g. with a first length of 2, chunk 0 is substring(0, 2), the character at index
        // 2 gives the next length n, and the next chunk is substring(3, 3 + n).
        var position = -1
        while (true) {
            position++
            result[index++] = xorChars(keys[part], maskSingleChar(data.substring(position, position + chunkLength), mask), table)
            position += chunkLength
            if (position >= data.length) break
            chunkLength = data[position].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Only a one-character chunk is masked; longer chunks pass through unchanged.
 */
private fun maskSingleChar(value: String, mask: Int): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
    }
    return chars
}

private fun xorChars(key: Int, chars: CharArray, table: IntArray): String {
    for (index in chars.indices) {
        // Each character is xored with the key combined with a table entry chosen by index modulo
        // 7, so the seven-entry table repeats every seven characters; the result is interned.
        chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
    }
    return String(chars).intern()
}
