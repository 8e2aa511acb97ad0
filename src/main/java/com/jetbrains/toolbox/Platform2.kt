/*
 * Detects the host operating system, CPU architecture, kernel and desktop session, and exposes
 * them from the OS singleton alongside helpers that find the running executable and the Windows
 * system charset. Text it reports or compares against comes from string tables: decodeStringTable
 * splits a table into entries, and decodeString turns each entry back into text with xor masks
 * while the object initializes. Most values are fixed at initialization. cpuArch, isMacArm and
 * systemCharset are computed on first access, while kernelVersion, fullKernelVersion,
 * nameAndVersion and glibcVersion are recomputed on every read. Flag only affects systemCharset if
 * setFlag is called before that property is first read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

/**
 * Decodes one encoded string: a single character is masked first, then every character
 * is xored with [key] and the mask for its position.
 */
internal fun decodeString(key: Int, encoded: String, singleCharMask: Int, masks: IntArray): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    // The mask cycles every seven characters, so index 9 uses masks[2], and each position is xored
    // with key xor that mask.
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

/**
 * Decodes a table of encoded strings into [into]; each entry is followed by the length of the next one.
 */
internal fun decodeStringTable(
    data: String,
    firstLength: Int,
    key: Int,
    singleCharMask: Int,
    masks: IntArray,
    into: MutableList<String>
) {
    var length = firstLength
    // Starting at -1 lets the increment at the top of each loop step over the length character
    // that precedes every entry after the first.
    var position = -1
    while (true) {
        position++
        into.add(decodeString(key, data.substring(position, position + length), singleCharMask, masks))
        position += length
        if (position >= data.length) {
            break
        }
        // Each entry is followed by one character whose code is the length of the next entry. For
        // example, with firstLength 7 the entry spans 0..6, the character at 7 gives the next
        // length L, and the next entry spans 8 until 8+L.
        length = data[position].code
    }
}

object OS {
    private val stringMasks = intArrayOf(85, 27, 80, 75, 116, 101, 88)
    /**
     * Both tables append to one list, so the second table's entries follow the first's, and
     * indices up to 17 are read below.
     */
    private val strings: List<String> = ArrayList<String>(18).also {
        decodeStringTable("", 7, 66, 0x58, stringMasks, it)
        decodeStringTable("", 5, 76, 0x58, stringMasks, it)
    }
    private val cpuArchStrings: List<String> = ArrayList<String>(2).also {
        decodeStringTable("", 5, 121, 0xd, intArrayOf(54, 121, 35, 16, 117, 70, 13), it)
    }
    private val macArmString: String = decodeString(92, "", 0x72, intArrayOf(108, 21, 45, 21, 90, 99, 114))
    private val systemCharsetMasks = intArrayOf(70, 84, 25, 127, 91, 104, 51)
    private val systemCharsetStrings: List<String> = ArrayList<String>(9).also {
        decodeStringTable("", 9, 106, 0x33, systemCharsetMasks, it)
        decodeStringTable("", 7, 84, 0x33, systemCharsetMasks, it)
    }

    @JvmField
    val MAC_OS: String = strings[15]

    @JvmField
    val LINUX: String = strings[3]

    @JvmField
    val WINDOWS: String = strings[7]
    /**
     * An unsupported platform makes error throw, so initialization of OS fails there; type below
     * instead falls back to strings[14].
     */
    val kernelName: String = when {
        Platform.isLinux() -> strings[16]
        Platform.isMac() -> strings[13]
        Platform.isWindows() -> strings[1]
        else -> error(strings[17])
    }
    val type: String = when {
        Platform.isLinux() -> strings[5]
        Platform.isMac() -> strings[15]
        Platform.isWindows() -> strings[8]
        else -> strings[14]
    }
    /**
     * This is parsed again from the system property on every access.
     */
    val kernelVersion: Version get() = Version(fullKernelVersion)
    val fullKernelVersion: String get() = System.getProperty(strings[9]) ?: strings[11]
    val nameAndVersion: String
        get() {
            val strB = StringBuilder(kernelName).append(" ").append(fullKernelVersion)
            // On Linux with known release info, the distro name and version come first, followed
            // by strings[10] and the kernel name and version; otherwise only the kernel name and
            // version are returned.
            return if (isLinux && linuxOsReleaseInfo != LinuxDistro.unknown) {
                buildString {
                    append(linuxOsReleaseInfo.name)
                    append(" ")
                    append(linuxOsReleaseInfo.version)
                    append(strings[10] + strB)
                    append("")
                }
            } else {
                strB.toString()
            }
        }
    val PID: Long = ProcessHandle.current().pid()
    /**
     * On Linux, any Throwable from the native call is logged and reported as Version.ZERO, the
     * same value returned on other platforms.
     */
    val glibcVersion: Version
        get() = if (isLinux) {
            try {
                Version(LibC.INSTANCE.gnu_get_libc_version())
            } catch (t: Throwable) {
                Logger.error(t, strings[6])
                Version.ZERO
            }
        } else Version.ZERO

    val isMac: Boolean = Platform.isMac()
    val isLinux: Boolean = Platform.isLinux()
    val isWindows: Boolean = Platform.isWindows()
    private val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()
    val cpuArch: String by lazy {
        // cpuArchStrings[0] is chosen for a 64-bit ARM JVM, or on macOS when the process is
        // translated. For example, an x86-64 JVM under translation on macOS still gets [0], and
        // x86-64 Linux gets [1].
        if (!isArm64 && (!isMac || !NativeInteropMacOs.processIsTranslated())) {
            cpuArchStrings[1]
        } else cpuArchStrings[0]
    }
    val isMacArm: Boolean by lazy {
        Platform.isMac() && cpuArch == macArmString
    }

    /**
     * Desktop environment value read from the environment at startup.
     * This value will be an empty string if it could not be found.
     */
    val xdgCurrentDesktop: String = System.getenv(strings[2]) ?: ""

    /**
     * Session desktop value read from the environment at startup.
     * This value will be an empty string if it could not be found.
     */
    private val xdgSessionDesktop: String = System.getenv(strings[12]) ?: ""

    /**
     * Session type value read from the environment at startup.
     * The value will be an empty string if it could not be found.
     */
    private val xdgSessionType: String = System.getenv(strings[4]) ?: ""

    /**
     * Derived from [xdgSessionType].
     */
    val isLinuxWayland: Boolean = xdgSessionType.contains(strings[0])
    val systemCharset: Charset by lazy {
        // The flag is read once, because the lazy value is computed only on first access.
        val keepTrying = isFlagCleared()
        if (isWindows) {
            val num = Win32Nls.INSTANCE.GetACP()
            // Code page 65001 maps straight to UTF-8 without trying any prefix.
            if (num == 65001) {
                return@lazy Charsets.UTF_8
            }

            val prefixes = arrayOf(
                systemCharsetStrings[5],
                systemCharsetStrings[3],
                systemCharsetStrings[1],
                systemCharsetStrings[8],
                systemCharsetStrings[4]
            )
            // Prefixes are tried in this order with the code page number appended; the first one
            // that resolves is logged and returned.
            for (prefix in prefixes) {
                try {
                    val charset = Charset.forName(prefix + num)
                    Logger.info(systemCharsetStrings[2] + charset + systemCharsetStrings[0] + num)
                    return@lazy charset
                } catch (t: Throwable) {
                    if (keepTrying) {
                        continue
                    }
                }
                // This is reached only after a failed lookup while the flag is set, so a single
                // failure falls back to the default charset.
                break
            }
            Charset.defaultCharset()
        } else {
            Charset.defaultCharset()
        }
    }

    fun getApplicationExecutable(): File {
        return if (isWindows) {
            val currentProcessId = Kernel32.INSTANCE.GetCurrentProcessId()
            // The handle opened here is closed right after the name query.
            val hProcess: HANDLE = Kernel32.INSTANCE.OpenProcess(1024, false, currentProcessId)
            val charArray =
                CharArray(260)
            // The reference starts as the buffer size of 260 characters, and after the query its
            // value is taken as the number of characters to keep.
            IntByReference(charArray.size).let {
                Kernel32.INSTANCE.QueryFullProcessImageName(hProcess, 0, charArray, it)
                Kernel32.INSTANCE.CloseHandle(hProcess)
                File(String(charArray, 0, it.value))
            }
        } else StandardPaths.getApplicationFile()
    }

    // While cleared, the Windows charset lookup goes on to the next codepage prefix after a failure.
    private var Flag: Boolean = false

    @JvmStatic
    fun setFlag(flag: Boolean) {
        Flag = flag
    }

    @JvmStatic
    fun isFlagSet(): Boolean = Flag

    @JvmStatic
    fun isFlagCleared(): Boolean = !isFlagSet()

    init {
        // This runs after Flag's initializer and leaves it cleared, so the charset lookup keeps
        // trying prefixes unless setFlag(true) is called first.
        setFlag(false)
    }
}
