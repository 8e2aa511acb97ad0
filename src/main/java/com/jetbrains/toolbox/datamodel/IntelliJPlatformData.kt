/*
 * Holds per-product platform data read through kotlinx.serialization and turns its default
 * directory entries into files. Four property names come from a string table built when the file's
 * top-level values initialize. The logs and plugins getters look those names up in
 * defaultDirectories, expand environment variables, and wrap the path in a File.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.expandEnvironmentVariables
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Built once at initialization; the four names below read it by position, so decodeStrings must
 * fill slots 0 to 3 in this order.
 */
private val strings: Array<String> = decodeStrings()

val idea_system_path_property: String = strings[0]

val idea_log_path_property: String = strings[1]

val idea_config_path_property: String = strings[2]

val idea_plugins_path_property: String = strings[3]

@Serializable
data class IntelliJPlatformData(
  @SerialName("product_code") val productCode: String = "",
  @SerialName("default_directories") val defaultDirectories: Map<String, String> = mapOf(),
  @SerialName("vmoptions_content") val vmOptionsContent: String = "",
  @SerialName("user_vmoptions_file") val userVmOptionsFile: String = "",
  @SerialName("incompatible_options") val incompatibleOptions: List<String> = listOf(),
  @SerialName("startup_wm_class") val startupWMClass: String? = null,
  @SerialName("toolbox_authenticated_plugins_url")
  val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null,
) {
  /**
   * Gives null when the key is missing or maps to an empty string; otherwise expands environment
   * variables before building the File.
   */
  fun getDefaultDirectory(property: String): File? =
    defaultDirectories[property]?.takeIf { it.isNotEmpty() }?.let { File(expandEnvironmentVariables(it)) }

  val defaultLogsDirectory: File?
    get() = getDefaultDirectory(idea_log_path_property)

  // An empty path when the feed names none
  val defaultPluginsDirectory: File
    get() = getDefaultDirectory(idea_plugins_path_property) ?: File("")
}

// Each packed literal holds chunks, every chunk after the first prefixed by its length as a char;
// the chunks of one literal share one key.
private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(4)
  var count = 0
  val segments = arrayOf(Triple("", 16, 76), Triple("", 16, 61))
  // Decoded chunks fill result in order across all segments through the shared count.
  for ((packed, firstLength, key) in segments) {
    var length = firstLength
    var index = 0
    while (true) {
      result[count++] = decodeString(key, toXorChars(packed.substring(index, index + length)))
      index += length
      if (index >= packed.length) {
        break
      }
      // The char after a chunk gives the next chunk's length, and index then moves past it.
      length = packed[index].code
      index++
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private fun decodeString(i: Int, cs: CharArray): String {
  for (i2 in cs.indices) {
    val c = cs[i2]
    val i7: Int
    // The mask repeats every seven positions, so position 8 uses the same mask as position 1.
    i7 = when (i2 % 7) {
      1 -> 91
      2 -> 20
      3 -> 79
      4 -> 75
      5 -> 76
      6 -> 48
      else -> 85
    }
    // Each char is xored with the key combined with its position mask, in place.
    cs[i2] = (c.code xor (i xor i7).toShort().toInt()).toChar()
  }
  return String(cs).intern()
}

private fun toXorChars(s: String): CharArray {
  val cs = s.toCharArray()
  // A one-char chunk gets an extra xor before decodeString.
  if (cs.size < 2) {
    cs[0] = (cs[0].code xor 48.toShort().toInt()).toChar()
  }
  return cs
}
