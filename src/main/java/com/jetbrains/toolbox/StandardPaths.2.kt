/*
 * Works out per-platform directories and files from the home directory, environment variables,
 * system properties and Windows known folders. Every path fragment and variable name comes from
 * lookupStrings, which must stay declared above home and the init block, because object properties
 * initialize in textual order. The init block fills the paths in turn, several reusing earlier
 * ones, and throws IllegalStateException on an unrecognized OS, which makes the whole object fail
 * to initialize. findExecutable and the XDG getters read the environment anew on each call.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File

object StandardPaths {
  // Decoded string table; every chunk is preceded by its length, the second block uses its own key
  private val lookupStrings: Array<String> = run {
    // Has room for 65 entries; the two blocks together must not yield more, or the write at i
    // fails.
    val lookupTable: Array<String> = Array(65) {""}
    var i = 0
    var s: String = ""
    var L: Int = s.length
    // l holds the current chunk length, starting with the first chunk's, since that chunk has no
    // length char before it.
    var l = '\r'
    var n = -1
    var key = 86
    var secondPart = false

    while (true) {
      // n sits one before the chunk, so this increment also steps over the length char read on the
      // previous pass; e.g. a 3-char chunk at index 0 leaves n at 3, the char at 3 is the next
      // length, and the next pass reads from 4.
      n++
      lookupTable[i++] = decodeString(key, decodeToChars(s.substring(n, n + l.code)))
      n += l.code
      if (n < L) {
        l = s[n]
        continue
      }
      // When the first block runs out, the state is reset for the second block with its own first
      // length and key; when the second runs out, the loop ends.
      if (secondPart) break
      s = ""
      L = s.length
      l = '\u000e'
      n = -1
      key = 14
      secondPart = true
    }
    lookupTable
  }

  val home = File(System.getProperty(lookupStrings[42]))

  val appData: String
  val appDataLocationFile: File
  val applicationsLocationFile: File
  val appDataLocation: String
  val localAppData: String
  val roamingAppData: String
  val appLocalDataLocationFile: File
  val appRoamingDataLocationFile: File
  val appLocalDataLocation: String
  val configLocationFile: File
  val runtimeLocationFile: File
  val desktopLocation: File
  val applicationDir: File
  val applicationFile: File
  val applicationDirs: List<File>
  val tempDir: File
  val systemAppData: String
  val systemAppDataFile: File

  init {
    appData = when {
        // On Windows and Linux an environment variable wins, with a home-relative fallback; macOS
        // always uses a path relative to home.
        OS.isWindows -> System.getenv(lookupStrings[61]) ?: "${home.canonicalPath}${lookupStrings[28]}"
        OS.isMac -> "${home.canonicalPath}${lookupStrings[7]}"
        OS.isLinux -> System.getenv(lookupStrings[3]) ?: "${home.canonicalPath}${lookupStrings[40]}"
        else -> throw IllegalStateException(lookupStrings[63])
    }
    appDataLocationFile = File(appData).div(lookupStrings[54]).div(lookupStrings[6])
    appDataLocation = appDataLocationFile.absolutePath
    applicationsLocationFile = when {
        OS.isLinux -> home.div(lookupStrings[38]).div(lookupStrings[39]).div(lookupStrings[55])
        // On Windows the applications location sits under appData; on macOS it is a fixed absolute
        // path from the table.
        OS.isWindows -> File(appData).div(lookupStrings[41]).div(lookupStrings[59]).div(lookupStrings[52]).div(lookupStrings[32])
        OS.isMac -> File(lookupStrings[0])
        else -> throw IllegalStateException(lookupStrings[9])
    }
    localAppData = when {
        OS.isWindows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) ?: "${home.canonicalPath}${lookupStrings[18]}"
        OS.isMac -> "${home.canonicalPath}${lookupStrings[22]}"
        OS.isLinux -> System.getenv(lookupStrings[29]) ?: "${home.canonicalPath}${lookupStrings[16]}"
        else -> throw IllegalStateException(lookupStrings[9])
    }
    roamingAppData = when {
        // Only Windows has a roaming folder; elsewhere this is the empty string, and
        // appRoamingDataLocationFile is still built from it.
        OS.isWindows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData) ?: "${home.canonicalPath}${lookupStrings[62]}"
        else -> ""
    }
    appLocalDataLocationFile = File(localAppData).div(lookupStrings[51]).div(lookupStrings[12])
    appRoamingDataLocationFile = File(roamingAppData).div(lookupStrings[51]).div(lookupStrings[12])
    appLocalDataLocation = appLocalDataLocationFile.absolutePath
    configLocationFile = when {
        OS.isLinux -> File(System.getenv(lookupStrings[20]) ?: "${home.canonicalPath}${lookupStrings[37]}")
        OS.isMac -> home.div(lookupStrings[25]).div(lookupStrings[43])
        // Windows keeps configuration in the same folder as the local app data.
        OS.isWindows -> appLocalDataLocationFile
        else -> throw IllegalStateException(lookupStrings[9])
    }
    runtimeLocationFile = when {
        OS.isLinux -> File(System.getenv(lookupStrings[13]) ?: lookupStrings[1] + System.getProperty(lookupStrings[57]))
        OS.isMac -> home.div(lookupStrings[14]).div(lookupStrings[2])
        OS.isWindows -> home
        else -> throw IllegalStateException(lookupStrings[9])
    }
    desktopLocation = home.div(lookupStrings[27])
    applicationDir = when {
        OS.isWindows -> OS.applicationExecutable.parentFile
        // On macOS the application directory is two levels above the path held in a system
        // property.
        OS.isMac -> File(System.getProperty(lookupStrings[56])).parentFile.parentFile
        else -> File(System.getProperty(lookupStrings[10]))
    }
    applicationFile = when {
        OS.isMac -> applicationDir.div(lookupStrings[26]).div(lookupStrings[33]).div(lookupStrings[11])
        else -> applicationDir.div(lookupStrings[15])
    }
    // Each XDG data dir gets a subfolder that is kept only if it exists; applicationsLocationFile
    // is appended last, whether or not it exists.
    applicationDirs = xdgDataDirs.map { File(it, lookupStrings[49]) }.filter(File::exists) + applicationsLocationFile
    tempDir = File(System.getProperty(lookupStrings[48]))
    systemAppData = when {
        OS.isLinux -> lookupStrings[19]
        OS.isMac -> lookupStrings[53]
        // When the known-folder lookup returns null, a fixed table path is used instead, then a
        // suffix is appended.
        OS.isWindows -> "${Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: lookupStrings[46]}${lookupStrings[4]}"
        else -> throw IllegalStateException(lookupStrings[9])
    }
    systemAppDataFile = File(systemAppData)
  }

  @Suppress("UNUSED")
  fun findExecutable(executable: String): File? {
    // The name is first tried as given, relative to the working directory or absolute.
    val result = File(executable)
    if (result.exists()) return result

    val envValue = System.getenv(lookupStrings[58]) ?: return null
    val env = envValue.split(File.pathSeparator)

    for (dirs in env) {
      var tmp = File(dirs, executable)
      if (OS.isWindows) {
        val envExt = System.getenv(lookupStrings[24])
        // On Windows each directory is tried with every extension from an environment list, or
        // with four defaults when that variable is unset, and the first existing match is
        // returned.
        val ext = envExt?.split(File.pathSeparator) ?: listOf(lookupStrings[23], lookupStrings[8], lookupStrings[30], lookupStrings[17])

        for (e in ext) {
          tmp = File(dirs, executable + e)
          if (tmp.exists()) {
            return tmp
          }
        }
      }

      // On other systems tmp still holds the bare name in this directory.
      if (tmp.exists()) {
        return tmp
      }
    }

    return null
  }

  /**
   * An unset or empty variable returns the defaults without checking that they exist; otherwise an
   * entry is kept only if it is non-empty, starts with '/', is not a repeat and exists, e.g.
   * "/a::b:/a" becomes [/a] when /a exists.
   */
  private fun getXdgDirs(env: String, vararg defaults : String): List<File> {
    val envValue = System.getenv(env)
    if (envValue.isNullOrEmpty()) return defaults.map(::File)
    return envValue.split(':')
      .filter(String::isNotEmpty)
      .filter { it.startsWith('/') }
      .distinct()
      .map(::File)
      .filter(File::exists)
  }

  /**
   * Recomputed from the environment on every read, since the getter has no backing field.
   */
  val xdgDataDirs: List<File>
    get() = getXdgDirs(lookupStrings[47], lookupStrings[45], lookupStrings[5])

  val xdgConfigDirs: List<File>
    get() = getXdgDirs(lookupStrings[31], lookupStrings[36])

  private fun decodeToChars(s: String): CharArray {
    var chars = s.toCharArray()
    // A one-char chunk gets an extra XOR with 108 before decodeString runs.
    if (chars.size < 2) {
      chars[0] = chars[0].code.xor(108).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, input: CharArray): String {
    var xorKey: Int

    for (j in input.indices) {
      // The mask cycles over seven values by position, so index 8 uses the same mask as index 1;
      // each char is XORed with the key XORed with that mask.
      xorKey = when (j % 7) {
        0 -> 39
        1 -> 59
        2 -> 40
        3 -> 126
        4 -> 40
        5 -> 2
        else -> 108
      }
      input[j] = input[j].code.xor(key.xor(xorKey)).toChar()
    }
    return String(input).intern()
  }

}
