/*
 * Finds installed applications on macOS and reports each one's install directory to the inherited
 * scanApplicationByInstallDir. scan checks two root directories, and scanDirectory looks one level
 * deeper for directories with a fixed name suffix, skipping symbolic links. augmentProductCode
 * appends a suffix to a product code when a file inside the install directory matches arm64Regex.
 * Every path, suffix and pattern comes from the strings table, which is built once in the
 * companion object from encoded blobs.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerMac(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

  private val arm64Regex = strings[5].toRegex()

  override fun scan() {
    Logger.info(strings[13])
    scanDirectory(File(strings[14]))
    scanDirectory(StandardPaths.home / strings[6])
  }

  /**
   * goDeeper is false on the recursive call, so matches are found at most one level below a root.
   */
  private fun scanDirectory(dir: File, goDeeper: Boolean = true) {
    // listFiles returns null for a missing or unreadable directory, and orEmpty turns that into no
    // work.
    dir.listFiles { it.isDirectory }.orEmpty().forEach {
      if (it.name.endsWith(strings[10])) {
        if (canBeIntelliJApplicationName(it.name)) {
          scanApplicationByInstallDir(it.canonicalPath)
        }
      } else if (!Files.isSymbolicLink(it.toPath()) && goDeeper) {
        scanDirectory(it, false)
      }
    }
  }

  /**
   * Any failure to read the file, such as a missing file, leaves the code unchanged.
   */
  override fun augmentProductCode(code: String, path: String): String {
    return try {
      val content = (File(path) / strings[2] / strings[3]).readText()
      if (arm64Regex.containsMatchIn(content)) {
        code + strings[8]
      } else code
    } catch (_: Throwable) {
      code
    }
  }

  private companion object {
    private val strings: Array<String> = decode()

    private fun prepareChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 83).toChar()
      }
      return cs
    }

    private fun decodeString(key: Int, cs: CharArray): String {
      for (index in 0 until cs.size) {
        val c = cs[index]
        val mask = when (index % 7) {
          0 -> 6
          1 -> 48
          2 -> 71
          3 -> 34
          4 -> 56
          5 -> 89
          else -> 83
        }
        // Each char is XORed with the key and a mask picked by index modulo 7; with key 61, index
        // 0 uses 61 xor 6 = 59 and index 8 uses 61 xor 48 = 13.
        cs[index] = (c.code xor (key xor mask)).toChar()
      }

      return String(cs).intern()
    }

    private fun decode(): Array<String> {
      val ss = arrayOfNulls<String>(15)
      var count = 0
      // Each blob: the first chunk length is given, every later chunk is preceded by its length char
      for ((s, firstLength, key) in listOf(Triple("", 4, 61), Triple("", 37, 93))) {
        val length = s.length
        var chunkLength = firstLength
        var offset = -1
        while (true) {
          // Starting at -1 makes the first chunk begin at 0; on later passes the increment steps
          // past the length char read at the previous offset.
          offset++
          ss[count++] = decodeString(key, prepareChars(s.substring(offset, offset + chunkLength)))
          offset += chunkLength
          if (offset >= length) {
            break
          }
          chunkLength = s[offset].code
        }
      }
      // The cast holds only if the two blobs together yield exactly 15 chunks, filling every slot.
      @Suppress("UNCHECKED_CAST")
      return ss as Array<String>
    }

  }
}
