/*
 * Gathers facts about the running platform in one singleton: OS family flags, per-platform kernel
 * name, process id, desktop session hints, CPU architecture, the Windows ANSI charset, the glibc
 * version and the executable path. Its text values come from tables built at initialization by
 * unpackStrings and decodeChunk. Each nested object builds its own table the first time it is
 * accessed. The main table must be built before the init block and the type initializer read it.
 * controlFlag is set while that table is built and is read later by systemCharset.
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
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

@Suppress("TooManyFunctions")
object OS {

  // Declared before the string table, whose decoding sets it
  private var controlFlag: Int = 0

  /**
   * Holds 18 entries, indices 0 to 17, which the init block, type and the getters below index
   * directly.
   */
  private val strings: Array<String> = decodeStrings()

  @JvmField
  val LINUX: String
  @JvmField
  val WINDOWS: String
  val PID: Long
  val kernelName: String
  @JvmField
  val MAC_OS: String
  val isMac: Boolean = Platform.isMac()
  val isLinux: Boolean = Platform.isLinux()
  val isWindows: Boolean = Platform.isWindows()

  private val isArm64 = Platform.isARM() && Platform.is64Bit()

  val xdgCurrentDesktop: String
  val isLinuxWayland: Boolean

  val cpuArch: String by lazy {
    // Picks the second entry for 64-bit ARM, or on a Mac when processIsTranslated returns true,
    // and the first entry otherwise; it is computed once, on first access.
    if (isArm64 || (isMac && NativeInteropMacOs.processIsTranslated())) {
      CpuArchStrings.strings[1]
    } else {
      CpuArchStrings.strings[0]
    }
  }

  val isMacArm: Boolean by lazy { Platform.isMac() && cpuArch == MacArmStrings.value }

  val systemCharset: Charset by lazy {
    val flag = currentControlFlag()
    if (isWindows) {
      val codePage = Win32Nls.INSTANCE.GetACP()
      // Code page 65001 is UTF-8, so the name lookup below is skipped.
      if (codePage == 65001) {
        return@lazy Charsets.UTF_8
      } else {
        val charsetStrings = SystemCharsetStrings.strings
        // Each candidate name is a prefix with the numeric code page appended, tried in this
        // order; for code page 1252 each prefix is followed by "1252".
        val names = arrayOf(charsetStrings[1], charsetStrings[0], charsetStrings[5], charsetStrings[8], charsetStrings[6])
        for (name in names) {
          try {
            val cs = Charset.forName(name + codePage)
            Logger.info(charsetStrings[3] + cs + charsetStrings[2] + codePage)
            return@lazy cs
          } catch (t: Throwable) {
            // The flag holds 81 after the main table is built unless updateControlFlag changed it,
            // so every prefix is normally tried; with 0 the loop stops at the first failed lookup.
            if (flag == 0) {
              break
            }
          }
        }
        // Reached when no candidate name resolves.
        return@lazy Charset.defaultCharset()
      }
    } else {
      return@lazy Charset.defaultCharset()
    }
  }

  init {

    WINDOWS = strings[2]
    LINUX = strings[0]
    MAC_OS = strings[9]

    // An unrecognized platform throws here, which makes initialization of the whole object fail.
    kernelName = when {
      Platform.isMac() -> strings[14]
      Platform.isLinux() -> strings[15]
      Platform.isWindows() -> strings[12]
      else -> throw IllegalStateException(strings[6])
    }

    PID = ProcessHandle.current().pid()
    // A missing environment variable becomes an empty string instead of null.
    xdgCurrentDesktop = System.getenv(strings[13]) ?: ""
    val xdgSessionDesktop = System.getenv(strings[3]) ?: ""
    val xdgSessionType = System.getenv(strings[17]) ?: ""
    // Wayland detection rests only on the session type containing a substring from the table.
    isLinuxWayland = xdgSessionType.contains(strings[11])
  }

  /**
   * Initialized after the init block because it is declared after it; the Mac branch uses the same
   * entry as MAC_OS.
   */
  val type: String = when {
    Platform.isLinux() -> strings[10]
    Platform.isMac() -> strings[9]
    Platform.isWindows() -> strings[16]
    else -> strings[7]
  }

  /**
   * The system property is read again on every access, and a table entry is used when it is
   * absent.
   */
  val fullKernelVersion: String
    get() = System.getProperty(strings[8]) ?: strings[1]

  val kernelVersion: Version
    get() = Version(fullKernelVersion)


  val nameAndVersion: String
    get() {
      val version = "$kernelName $fullKernelVersion"
      // Only Linux with a recognized distribution gets the distribution name and version in front,
      // joined by a separator from the table.
      return if (isLinux && linuxOsReleaseInfo != LinuxDistro.Unknown)
        "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version}${strings[5]}$version"
      else version
    }

  private object CpuArchStrings {

    val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(2)
      unpackStrings("", 3, decoded, 0) { chunk -> decodeChunk(chunk, 0x36, 114, this::mask) }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun mask(position: Int): Int = when (position) {
      0 -> 63
      1 -> 89
      2 -> 72
      3 -> 78
      4 -> 57
      5 -> 77
      else -> 54
    }
  }

  private object MacArmStrings {

    val value: String = decodeChunk("", 0x1c, 98, this::mask)

    private fun mask(position: Int): Int = when (position) {
      0 -> 109
      1 -> 27
      2 -> 125
      3 -> 59
      4 -> 82
      5 -> 117
      else -> 28
    }
  }

  val glibcVersion: Version
    get() = if (isLinux) {
      try {
        // Any throwable from the native call is logged and results in Version.ZERO.
        val glibc_get_libc_version = LibC.INSTANCE.gnu_get_libc_version()
        Version(glibc_get_libc_version)
      } catch (t: Throwable) {
        Logger.error(t, strings[4])
        Version.ZERO
      }
    } else Version.ZERO

  /**
   * Returns the process path.
   */
  val applicationExecutable: File
    get() {
      return if (isWindows) {
        val pid = Kernel32.INSTANCE.GetCurrentProcessId()
        // Access right 0x0400 lets the process query its own image name; 260 matches the classic
        // Windows path limit.
        val hProcess = Kernel32.INSTANCE.OpenProcess(0x0400, false, pid)
        val pathBuffer = CharArray(260)
        // Passes in the buffer capacity and receives the number of characters written, which sets
        // the String length below.
        val bufferRef = IntByReference(pathBuffer.size)
        Kernel32.INSTANCE.QueryFullProcessImageName(hProcess, 0, pathBuffer, bufferRef)
        Kernel32.INSTANCE.CloseHandle(hProcess)
        File(String(pathBuffer, 0, bufferRef.value))
      } else {
        StandardPaths.applicationFile
      }
    }

  @JvmStatic
  fun updateControlFlag(value: Int) {
    controlFlag = value
  }

  @JvmStatic
  fun currentControlFlag(): Int = controlFlag

  /**
   * Returns 126 when the flag is 0, and 0 otherwise.
   */
  @JvmStatic
  fun controlFlagComplement(): Int = if (currentControlFlag() == 0) 126 else 0

  @JvmStatic
  fun flowEnabled(): Boolean = false

  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(18)
    // Set before unpacking, so the flag already holds 81 when the table is complete.
    updateControlFlag(81)
    val next = unpackStrings("", 5, decoded, 0) { chunk -> decodeChunk(chunk, 0x10, 54, this::mask) }
    // The second pass uses a different key and continues at the index where the first pass
    // stopped.
    unpackStrings("", 7, decoded, next) { chunk -> decodeChunk(chunk, 0x10, 37, this::mask) }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  /**
   * Positions 0 to 5 have their own values; decodeChunk passes index % 7, so position 6 takes the
   * fallback 16.
   */
  private fun mask(position: Int): Int = when (position) {
    0 -> 91
    1 -> 61
    2 -> 20
    3 -> 77
    4 -> 65
    5 -> 91
    else -> 16
  }

  private object SystemCharsetStrings {

    val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(9)
      val next = unpackStrings("", 10, decoded, 0) { chunk -> decodeChunk(chunk, 0x69, 99, this::mask) }
      unpackStrings("", 7, decoded, next) { chunk -> decodeChunk(chunk, 0x69, 108, this::mask) }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun mask(position: Int): Int = when (position) {
      0 -> 84
      1 -> 16
      2 -> 93
      3 -> 39
      4 -> 67
      5 -> 37
      else -> 105
    }
  }
}

/**
 * Splits [packed] into chunks, the first one [firstLength] characters long and each further one
 * preceded by a character holding its length, and stores each chunk decoded by [decode] into
 * [target] from [start] on. Returns the index after the last stored entry.
 */
internal fun unpackStrings(
  packed: String,
  firstLength: Int,
  target: Array<String?>,
  start: Int,
  decode: (String) -> String,
): Int {
  var index = start
  var chunkLength = firstLength
  // Starting at -1 lets the increment put the first chunk at 0 and each later chunk just after its
  // length character; with firstLength 3, chars 0 to 2 form the first chunk, char 3 holds the next
  // length, and that chunk starts at 4.
  var position = -1
  while (true) {
    position++
    target[index++] = decode(packed.substring(position, position + chunkLength))
    position += chunkLength
    // Stops once the position reaches the end, so the packed string must end exactly after a
    // chunk.
    if (position >= packed.length) {
      return index
    }
    chunkLength = packed[position].code
  }
}

/**
 * XORs every character of [chunk] with [key] and the [mask] value of its position modulo 7;
 * a chunk shorter than two characters first has its first character XORed with [shortMask].
 */
internal fun decodeChunk(chunk: String, shortMask: Int, key: Int, mask: (Int) -> Int): String {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    // A one-character chunk is XORed twice, first with shortMask and then with the key and mask.
    chars[0] = (chars[0].code xor shortMask).toChar()
  }
  for (index in chars.indices) {
    chars[index] = (chars[index].code xor (key xor mask(index % 7))).toChar()
  }
  // Interning returns the canonical instance, so equal decoded strings share one object.
  return String(chars).intern()
}
