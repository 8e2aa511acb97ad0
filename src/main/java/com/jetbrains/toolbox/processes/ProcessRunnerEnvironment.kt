package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {

  private val strings: Array<String> = decodeStrings()

  private val prefix = strings[6]

  private val UNSET_ENV_VAR_MAGIC_VALUE = strings[4]

  /**
   * Will keep only the environment variables that are relevant for the user.
   * Remove/unset already set environment variables of the Toolbox.
   */
  fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): MutableMap<String, String> {
    val environment = builder.environment()
    when {
      OS.isWindows -> runCatching {
        Win32Integration.getCurrentUserEnvironment()
      }.onSuccess { systemUserEnvironment ->
        //make sure to not keep any variables from the Toolbox environment
        environment.keys.minus(systemUserEnvironment.keys).forEach { environment.remove(it) }
        systemUserEnvironment.forEach { environment[it.key] = it.value }
        environment += systemUserEnvironment
      }.onFailure { error ->
        Logger.error(error, strings[9] + error.message)
      }
      OS.isLinux -> environment.unsetCustomizedEnvironmentVariables()
      else -> Unit
    }
    environment[strings[3]] = Build.version
    environment.putAll(additionalEnvironment)
    return environment
  }

  // Iterates over a copy of the keys, since entries are removed and added while looping.
  private fun MutableMap<String, String>.unsetCustomizedEnvironmentVariables(): Unit = keys.toList().forEach {
    if (!it.startsWith(strings[0])) {
      return@forEach
    }
    val originalValue = this[it] ?: ""
    remove(it)

    val originalKeyWithoutPrefix = it.removePrefix(prefix)
    if (originalValue == strings[11]) {
      Logger.info(strings[2] + originalKeyWithoutPrefix)
      remove(originalKeyWithoutPrefix)
      return@forEach
    }
    Logger.info(strings[12] + originalKeyWithoutPrefix + strings[5] + originalValue)
    this[originalKeyWithoutPrefix] = originalValue
  }

  // Decodes the string table from two packed segments; every entry after the first is preceded by its length.
  private fun decodeStrings(): Array<String> {
    val decoded = ArrayList<String>(13)
    for ((packed, firstLength, key) in listOf(Triple("", 18, 96), Triple("", 48, 125))) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        decoded += decodeString(key, prepareChars(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) {
          break
        }
        length = packed[index].code
      }
    }
    return decoded.toTypedArray()
  }

  private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x54).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 120
        1 -> 102
        2 -> 25
        3 -> 109
        4 -> 34
        5 -> 16
        else -> 84
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
