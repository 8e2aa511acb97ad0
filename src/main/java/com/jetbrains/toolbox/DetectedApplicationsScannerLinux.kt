/*
 * Finds Linux application install directories by parsing desktop entry files, then scans each
 * directory that lacks a certain child path. walkDesktopEntriesLocations parses each matching file
 * and passes it to FindInstallDirsConsumer. The consumer filters entries by category and path
 * pattern and derives a directory through detectInstallationPath. All keys, suffixes and patterns
 * come from three lazily unpacked string tables.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerLinux(locals: LocalChannelProvider) :
  DetectedApplicationsScanner(locals) {
  companion object {
    @JvmField
    val SNAP_PREFIX: String = LinuxStrings.strings[8]

    /**
     * Standard application directories come first; the user directory under home is appended only
     * when it exists, so it is walked last.
     */
    fun getAllDesktopEntriesLocations(): List<File> {
      val userDesktopEntries = StandardPaths.home / CompanionStrings.strings[5]
      return if (userDesktopEntries.exists()) {
        StandardPaths.applicationDirs + userDesktopEntries
      } else {
        StandardPaths.applicationDirs
      }
    }

    fun walkDesktopEntriesLocations(
      desktopEntriesLocations: List<File>,
      consume: (String, Map<String, String>) -> Unit
    ) {
      // A non-null marker stops the walk after the first consumed entry.
      val stopMarker = ApplicationManagerImpl.XmlUtilExa()
      desktopEntriesLocations.forEach { userPath ->
        userPath.listFiles(::endsWithDesktopSuffix)
          ?.apply {
            forEach { location ->
              val desktopFilesParsed = parseDesktopFile(location)
              consume(location.absolutePath, desktopFilesParsed)
              if (stopMarker != null) return
            }
          }
      }
    }

    private fun endsWithDesktopSuffix(file: File, name: String): Boolean {
      return name.endsWith(CompanionStrings.strings[0])
    }
  }

  /**
   * A set collapses an install path reported by several entries into one.
   */
  fun findInstallDirs(customDesktopEntriesLocations: List<File>? = null): Set<String> {
    val desktopEntriesLocations = customDesktopEntriesLocations ?: getAllDesktopEntriesLocations()
    Logger.debug("${LinuxStrings.strings[6]}$desktopEntriesLocations")

    val result = mutableSetOf<String>()
    walkDesktopEntriesLocations(desktopEntriesLocations, FindInstallDirsConsumer(result))
    return result
  }

  private fun detectInstallationPath(desktopFilesParsed: Map<String, String>): String? {
    val execKey = desktopFilesParsed[LinuxStrings.strings[2]] ?: return null
    // The value under key strings[2] is used unless it starts with strings[0], in which case the
    // value under key strings[4] is used instead; a missing value yields null.
    val execPath = execKey.takeUnless { it.startsWith(LinuxStrings.strings[0]) } ?: desktopFilesParsed[LinuxStrings.strings[4]] ?: return null
    val binPath = File(execPath).parentFile ?: return null
    // For /opt/x/y/run the parent is /opt/x/y; when y equals strings[7] the result steps up to
    // /opt/x.
    return if (binPath.name == LinuxStrings.strings[7]) binPath.parent else binPath.path
  }

  override fun scan() {
    // A non-null marker stops the scan after the first scanned directory.
    val stopMarker = ApplicationManagerImpl.XmlUtilExa()
    Logger.debug(LinuxStrings.strings[1])
    val dirs = findInstallDirs()
    for (dir in dirs) {
      // A directory holding the child strings[5] is skipped, not scanned.
      if ((File(dir) / LinuxStrings.strings[5]).exists()) {
        continue
      }
      scanApplicationByInstallDir(dir)
      if (stopMarker != null) break
    }
  }

  private inner class FindInstallDirsConsumer(private val result: MutableSet<String>) : (String, Map<String, String>) -> Unit {
    override fun invoke(location: String, desktopFilesParsed: Map<String, String>) {
      val strings = FindInstallDirsStrings.strings
      try {
        val categories = desktopFilesParsed[strings[4]]
        // Only entries whose category value starts with strings[3] are considered.
        if (categories == null || !categories.startsWith(strings[3]))
          return

        val installPath = detectInstallationPath(desktopFilesParsed) ?: return
        // Paths in which the regex strings[2] finds a match are left out.
        if (!Regex(strings[2]).containsMatchIn(installPath)) {
          result.add(installPath.removePrefix(""))
        }
      } catch (e: Throwable) {
        Logger.info(e, "${strings[1]}$location${strings[6]}")
      }
    }
  }


}

private class PackedSegment(val packed: String, val firstLength: Int, val key: Int)

// Splits each segment into length-prefixed entries and decodes every entry with the segment's key.
private fun unpackStrings(
  count: Int,
  segments: List<PackedSegment>,
  prepare: (String) -> CharArray,
  decode: (Int, CharArray) -> String,
): Array<String> {
  /**
   * The segments must hold exactly count entries; more would overrun this array.
   */
  val result = arrayOfNulls<String>(count)
  var index = 0
  for (segment in segments) {
    var length = segment.firstLength
    var offset = 0
    while (true) {
      result[index++] = decode(segment.key, prepare(segment.packed.substring(offset, offset + length)))
      offset += length
      if (offset >= segment.packed.length) break
      // Each entry after a segment's first is preceded by one char whose code is its length:
      // packed "abc" + char(2) + "de" with firstLength 3 yields "abc", reads length 2 at offset 3,
      // yields "de" and stops at offset 6.
      length = segment.packed[offset].code
      offset++
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private object LinuxStrings {
  /**
   * Only a one-char entry is XORed here; longer entries pass through unchanged to decodeString.
   */
  private fun prepare(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 0x23).toChar()
    }
    return cs
  }

  /**
   * Each char is XORed with the segment key combined with a value chosen by its position mod 7, so
   * the eighth char reuses the first char's value; the result is interned.
   */
  private fun decodeString(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
      val c = cs[i2]
      val i3 = (i xor when (i2 % 7) {
        0 -> 13
        1 -> 127
        2 -> 24
        3 -> 68
        4 -> 48
        5 -> 25
        else -> 35
      })
      cs[i2] = (c.code xor i3).toChar()
    }
    return String(cs).intern()
  }
  /**
   * Decoded once on first access and then kept.
   */
  val strings: Array<String> by lazy {
    unpackStrings(
      9,
      listOf(PackedSegment("", 27, 80), PackedSegment("", 3, 43)),
      ::prepare,
      ::decodeString,
    )
  }
}

private object CompanionStrings {
  /**
   * Six entries, decoded like LinuxStrings but with this object's own constants.
   */
  val strings: Array<String> by lazy {
    unpackStrings(
      6,
      listOf(PackedSegment("", 8, 79), PackedSegment("", 4, 29)),
      ::prepare,
      ::decodeString,
    )
  }

  private fun prepare(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 0x48).toChar()
    }
    return cs
  }

  private fun decodeString(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
      val c = cs[i2]
      val i3 = (i xor when (i2 % 7) {
        0 -> 51
        1 -> 42
        2 -> 108
        3 -> 43
        4 -> 85
        5 -> 9
        else -> 72
      })
      cs[i2] = (c.code xor i3).toChar()
    }
    return String(cs).intern()
  }
}

private object FindInstallDirsStrings {
  /**
   * Seven entries, decoded with this object's own constants.
   */
  val strings: Array<String> by lazy {
    unpackStrings(
      7,
      listOf(PackedSegment("", 4, 100), PackedSegment("", 18, 104)),
      ::prepare,
      ::decodeString,
    )
  }

  private fun prepare(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 0x3b).toChar()
    }
    return cs
  }

  private fun decodeString(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
      val c = cs[i2]
      val i3 = (i xor when (i2 % 7) {
        0 -> 82
        1 -> 110
        2 -> 87
        3 -> 72
        4 -> 117
        5 -> 34
        else -> 59
      })
      cs[i2] = (c.code xor i3).toChar()
    }
    return String(cs).intern()
  }
}
