/*
 * Produces the text of a launcher script that starts an installed item's executable, picking a
 * Windows, Linux or Mac builder by the current OS. Each builder finds the executable and checks
 * that it exists, throwing IllegalStateException when it cannot. It then places the path and a
 * header line between fixed pieces taken from decodedStrings. That table is filled once, when the
 * object is initialized, by decodeAll, which runs length-prefixed chunks through toXorChars and
 * decodeString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import java.time.LocalDateTime

object OSShellLaunchersGenerator {
  /**
   * Builds the launcher script for the given installed item, in the form required by the current OS.
   */
  fun generateShellScript(item: LocalFeedItem): String {
    val buildAndVersion = Build.ApplicationFullNameVersion
    val generationTime = LocalDateTime.now()
    // Marks the script with the generating build and the time it was generated
    val buildText = decodedStrings[1] + buildAndVersion + decodedStrings[27] + generationTime
    // The OS checks run in the order Windows, Linux, Mac, and an OS that matches none of them
    // throws instead of getting a script.
    return when {
      OS.isWindows -> generateShellScriptWindows(item, buildText)
      OS.isLinux -> generateShellScriptLinux(item, buildText)
      OS.isMac -> generateShellScriptMac(item, buildText)
      else -> throw IllegalStateException(decodedStrings[15])
    }
  }

  private fun generateShellScriptWindows(item: LocalFeedItem, withLove: String): String {
    val command = item.feedItem.`package`.command
    val fullPath = File(item.installDir).div(command)
    if (!fullPath.exists()) {
      val presentableString = item.feedItem.presentableFullNameAndVersionAndBuild
      val applicationDir = item.applicationDir
      throw IllegalStateException(decodedStrings[19] + presentableString + decodedStrings[17] + applicationDir)
    }
    val escapedPath = Win32Integration.convertArgListToString(listOf(fullPath.absolutePath))
    // trimMargin strips each line's leading whitespace up to a '|' margin, so the template can be
    // indented in source. The Linux builder returns its text without this step.
    return (decodedStrings[18] + withLove + decodedStrings[6] + escapedPath + decodedStrings[25]).trimMargin()
  }

  private fun generateShellScriptLinux(item: LocalFeedItem, withLove: String): String {
    val command = item.feedItem.`package`.command
    val commandLauncher = File(item.installDir).div(command)
    if (!commandLauncher.exists()) {
      val installDir = item.installDir
      throw IllegalStateException(decodedStrings[9] + installDir)
    }
    val commandPath = commandLauncher.absolutePath
    return decodedStrings[13] + withLove +
      decodedStrings[28] + commandPath + decodedStrings[21]
  }

  private fun generateShellScriptMac(item: LocalFeedItem, withLove: String): String {
    val type = item.feedItem.`package`.type
    val applicationDir = item.applicationDir
    val fullPath = when (type) {
      ApplicationPackageType.Dmg -> {
        // A Dmg install must be an existing directory whose absolute path ends with
        // decodedStrings[4]. Otherwise no executable lookup is tried.
        if (!applicationDir.exists() || !applicationDir.absolutePath.endsWith(decodedStrings[4])) {
          throw IllegalStateException(decodedStrings[19] + applicationDir)
        }
        // A null from PlistHelper.resolveExecutablePath becomes an exception rather than an empty
        // path.
        PlistHelper.resolveExecutablePath(applicationDir)?.absolutePath
          ?: throw IllegalStateException(decodedStrings[14] + applicationDir)
      }
      ApplicationPackageType.Zip -> {
        val path = item.feedItem.`package`.command
        val installDir = File(item.installDir)
        // For Zip packages the command is resolved under installDir and made canonical, so '..'
        // segments and symlinks are resolved before the existence check.
        val fullPath = getPathUnderRootDirectory(installDir, path)
        val absolutePath = fullPath.canonicalPath
        if (!File(absolutePath).exists()) {
          throw IllegalStateException(decodedStrings[23] + absolutePath + decodedStrings[3])
        }
        absolutePath
      }
      else -> throw IllegalStateException(decodedStrings[0] + type)
    }
    // Both package branches pass through this check, so an empty path is never placed into a
    // command.
    if (fullPath.isEmpty()) {
      throw IllegalStateException(decodedStrings[12] + applicationDir)
    }

    // Newer major versions are launched with a different command template
    val command = if (item.feedItem.majorVersion.order >= 201000) {
      // An order of 201000 takes this template, while 200999 falls to the template below.
      decodedStrings[26] + fullPath + decodedStrings[24]
    } else {
      decodedStrings[20] + fullPath + decodedStrings[8]
    }

    return (decodedStrings[11] + withLove + decodedStrings[2] + command + decodedStrings[7]).trimMargin()
  }

  private val decodedStrings: Array<String> = decodeAll()

  // Decodes the string table: two encoded blocks of length-prefixed chunks, the first with key 102, the second with key 71
  private fun decodeAll(): Array<String> {
    val table = arrayOfNulls<String>(29)
    var index = 0
    var encoded = ""
    var length = "".length
    var chunkLength = '\u0018'.code
    var position = -1
    // Each chunk after the first in a block is preceded by a character whose code is its length.
    // The position++ steps over that character before substring runs.
    outer@ while (true) {
      var key = 102
      position++
      var chunk = encoded.substring(position, position + chunkLength)
      var block = -1
      // block is -1 while reading the first block. When that block runs out, encoded and position
      // are reset, the key becomes 71 and block becomes 0, and the loop returns once the second
      // block is used up.
      while (true) {
        val decoded = decodeString(key, toXorChars(chunk))
        if (block == 0) {
          // index keeps counting across both blocks, so strings from the second block follow those
          // from the first in the table.
          table[index++] = decoded
          position += chunkLength
          if (position < length) {
            chunkLength = encoded[position].code
          } else {
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
          }
        } else {
          table[index++] = decoded
          position += chunkLength
          if (position < length) {
            chunkLength = encoded[position].code
            continue@outer
          }
          encoded = ""
          length = "".length
          chunkLength = '\u0004'.code
          position = -1
        }
        key = 71
        position++
        chunk = encoded.substring(position, position + chunkLength)
        block = 0
      }
    }
  }

  private fun decodeString(referenceCode: Int, chunk: CharArray): String {
    for (i in chunk.indices) {
      // Each character is XORed with the key combined with one of seven values chosen by i % 7.
      // For example, i = 8 uses the same value as i = 1.
      chunk[i] = (chunk[i].code xor (referenceCode xor when (i % 7) {
        0 -> 66
        1 -> 2
        2 -> 91
        3 -> 108
        4 -> 69
        5 -> 3
        else -> 115
      })).toChar()
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return String(chunk).intern()
  }

  private fun toXorChars(encoded: String): CharArray {
    var chunk: CharArray = encoded.toCharArray()
    // Only a one-character chunk gets an extra XOR with 115 before decodeString. Longer chunks
    // pass through unchanged.
    if (chunk.size < 2) {
      chunk[0] = (chunk[0].code xor 115).toChar()
    }
    return chunk
  }
}
