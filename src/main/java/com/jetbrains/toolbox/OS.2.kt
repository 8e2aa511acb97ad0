/*
 * Supplies facts about the host: OS family and kernel names, CPU architecture, desktop session
 * variables, the Windows system charset, glibc version and the path of the running executable. All
 * fixed text comes from character arrays decoded at startup by unpack, prepare and decrypt into
 * arrays that the properties index. Kotlin runs object initializers in source order, so each table
 * must be filled before any property that reads it. The flag set by setFlag only changes how
 * systemCharset handles failed lookups.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.ptr.IntByReference
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.charset.Charset

object OS {

  private var flagValue = false

  /**
   * Stays empty until the init block below fills it, and that block runs before LINUX and the
   * later properties read it.
   */
  private val strings: Array<String> = newStrings(18)

  init {
    setFlag(false)
    // unpack returns the next free slot, so the second call continues filling from where this one
    // stopped.
    val next = unpack("", 5, 22, 0x73, intArrayOf(53, 82, 24, 82, 25, 71, 115), strings, 0)
    unpack("", 2, 74, 0x73, intArrayOf(53, 82, 24, 82, 25, 71, 115), strings, next)
  }

  @JvmField
  val LINUX: String = strings[13]

  @JvmField
  val MAC_OS: String = strings[7]

  @JvmField
  val WINDOWS: String = strings[6]

  /**
   * On any other platform this throws while the object is being initialized, so no member of OS
   * can be used there.
   */
  val kernelName: String =
    if (Platform.isLinux()) {
      strings[4]
    } else if (Platform.isMac()) {
      strings[0]
    } else if (Platform.isWindows()) {
      strings[17]
    } else {
      error(strings[15])
    }

  /**
   * Unlike kernelName, this falls back to a fixed entry instead of throwing.
   */
  val type: String =
    if (Platform.isLinux()) strings[3] else if (Platform.isMac()) MAC_OS else if (Platform.isWindows()) strings[9] else strings[8]

  val PID = ProcessHandle.current().pid()

  val isMac = Platform.isMac()

  val isLinux = Platform.isLinux()

  val isWindows = Platform.isWindows()

  private val isArm64 = Platform.isARM() && Platform.is64Bit()

  private val cpuArchStrings: Array<String> = newStrings(2).also {
    unpack("", 5, 58, 0x1b, intArrayOf(5, 105, 82, 28, 90, 44, 27), it, 0)
  }

  /**
   * A macOS process running under translation gets the first entry, even when the JVM does not
   * report ARM.
   */
  val cpuArch: String by lazy {
    if (isArm64 || isMac && NativeInteropMacOs.processIsTranslated()) cpuArchStrings[0] else cpuArchStrings[1]
  }

  private val isMacArmString: String = decrypt(87, intArrayOf(63, 118, 5, 9, 107, 52, 28), prepare("", 0x1c))

  val isMacArm: Boolean by lazy {
    Platform.isMac() && cpuArch == isMacArmString
  }

  /**
   * A missing variable becomes an empty string, so contains checks on it return false instead of
   * failing.
   */
  val xdgCurrentDesktop = System.getenv(strings[2]) ?: ""
  private val xdgSessionDesktop = System.getenv(strings[14]) ?: ""
  private val xdgSessionType = System.getenv(strings[1]) ?: ""

  val isLinuxWayland = xdgSessionType.contains(strings[5])

  private val systemCharsetStrings: Array<String> = newStrings(9).also {
    val next = unpack("", 10, 103, 0x37, intArrayOf(40, 64, 41, 34, 89, 56, 55), it, 0)
    unpack("", 8, 75, 0x37, intArrayOf(40, 64, 41, 34, 89, 56, 55), it, next)
  }

  /**
   * On Windows each prefix is joined to the ANSI code page. For example, code page 1252 tries
   * prefix+"1252" for each prefix in order. Any other OS, or a failed lookup, ends at the JVM
   * default.
   */
  val systemCharset: Charset by lazy {
    // While the flag is off, a failed lookup moves on to the next prefix instead of giving up
    val flagOff = isFlagOff()
    if (isWindows) {
      val codePage = Win32Nls.INSTANCE.GetACP()

      // 65001 is the UTF-8 code page
      if (codePage == 65001) {
        return@lazy Charsets.UTF_8
      }

      val prefixes = arrayOf(
        systemCharsetStrings[4],
        systemCharsetStrings[0],
        systemCharsetStrings[7],
        systemCharsetStrings[2],
        systemCharsetStrings[8]
      )
      for (prefix in prefixes) {
        try {
          val result = Charset.forName(prefix + codePage)
          Logger.info("${systemCharsetStrings[5]}$result${systemCharsetStrings[1]}$codePage")
          return@lazy result
        } catch (e: Throwable) {
          // With the flag on, the first failure breaks out of the loop and the default charset is
          // used.
          if (flagOff) {
            continue
          }
        }
        break
      }
    }
    Charset.defaultCharset()
  }

  fun getFullKernelVersion(): String = System.getProperty(strings[11]) ?: strings[12]

  fun getKernelVersion(): Version = Version(getFullKernelVersion())

  fun getNameAndVersion(): String {
    val modernName = "$kernelName ${getFullKernelVersion()}"
    val locale = if (isLinux && getLinuxOsReleaseInfo() != LinuxDistro.unknown) {
      "${getLinuxOsReleaseInfo().name} ${getLinuxOsReleaseInfo().version}${strings[16]}$modernName" + ""
    } else {
      modernName
    }

    return locale
  }

  /**
   * Gives Version.ZERO off Linux, and also when the native call throws, after logging the error.
   */
  fun getGlibcVersion(): Version {
    return if (isLinux) try {
      Version(LibC.INSTANCE.gnu_get_libc_version())
    } catch (throwable: Throwable) {
      Logger.error(throwable, strings[10])
      Version.ZERO
    } else {
      Version.ZERO
    }
  }

  fun getApplicationExecutable(): File {
    return if (isWindows) {
      val pid = Kernel32.INSTANCE.GetCurrentProcessId()
      // 1024 is PROCESS_QUERY_INFORMATION
      val process = Kernel32.INSTANCE.OpenProcess(1024, false, pid)
      // 260 is MAX_PATH
      val buffer = CharArray(260)
      // The Win32 call replaces this value with the number of characters written, which sets where
      // the string is cut.
      val nSize = IntByReference(buffer.count())
      Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, buffer, nSize)
      Kernel32.INSTANCE.CloseHandle(process)
      File(String(buffer, 0, nSize.value))
    } else {
      StandardPaths.applicationFile
    }
  }

  @JvmStatic
  fun setFlag(value: Boolean) {
    flagValue = value
  }

  @JvmStatic
  fun getFlag(): Boolean {
    return flagValue
  }

  @JvmStatic
  fun isFlagOff(): Boolean {
    if (!getFlag()) {
      return true
    }
    return false
  }

  /**
   * Every slot is null until unpack or decrypt writes it, even though the type says non-null.
   */
  @Suppress("UNCHECKED_CAST")
  private fun newStrings(size: Int): Array<String> = arrayOfNulls<String>(size) as Array<String>

  /**
   * Splits [data] into chunks, each one's length stored in the char before it, decodes them into [out]
   * from [start] on and returns the next free index.
   */
  private fun unpack(
    data: String,
    firstLength: Int,
    key: Int,
    mask: Int,
    table: IntArray,
    out: Array<String>,
    start: Int
  ): Int {
    var index = start
    var length = firstLength
    // Starting at -1 lets the pos++ at the top skip each length char. For firstLength 5, the first
    // chunk is 0..5, then data[5] gives the next length and that chunk starts at 6.
    var pos = -1
    while (true) {
      pos++
      out[index++] = decrypt(key, table, prepare(data.substring(pos, pos + length), mask))
      pos += length
      if (pos >= data.length) {
        return index
      }
      length = data[pos].code
    }
  }

  private fun prepare(chunk: String, mask: Int): CharArray {
    val cs = chunk.toCharArray()
    // Only single-char chunks get this extra XOR with mask.
    if (cs.size < 2) cs[0] = (cs[0].code xor mask).toChar()
    return cs
  }

  private fun decrypt(key: Int, table: IntArray, cs: CharArray): String {
    for (index in cs.indices) {
      // Each char is XORed with key and a table entry chosen by index modulo 7, so index 9 uses
      // table[2].
      cs[index] = (cs[index].code xor (key xor table[index % 7])).toChar()
    }
    return String(cs).intern()
  }
}
