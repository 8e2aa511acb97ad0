/*
 * Keeps the lines of a JVM options file in a mutable list and edits them in place. The heap
 * maximum, system properties and free-form options are each found by matching the trimmed start of
 * a line, then either replaced where they sit or added. Readers get trimmed copies, while the
 * stored lines keep their original spacing. The companion builds an editor from file text or from
 * a list. save writes the list back only when it differs from what the file already parses to.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class VmOptionsEditor private constructor(private val options: MutableList<String> = mutableListOf()) {
  fun getOptions(): List<String> = options.map { it.trim() }
  /**
   * Keeps only the trimmed options that begin with the prefix and returns what follows the prefix.
   */
  fun getOptionsByPrefix(prefix: String): List<String> = getOptions().filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }

  fun setXmx(value: String) {
    val rawValue = value.trim()

    if (rawValue.isEmpty()) {
      Logger.warn(strings[15])
      return
    }

    Logger.info("${strings[16]}$rawValue")
    val xmxPrefix = strings[6]
    // Only the first matching line is replaced, and any later duplicates stay as they are.
    val currentValue = options.firstOrNull { it.trim().startsWith(xmxPrefix) }

    if (currentValue != null) {
      options[options.indexOf(currentValue)] = "$xmxPrefix$rawValue"
    }
    else {
      // A new heap setting goes at the front of the list, while new system properties are
      // appended.
      options.add(0, "$xmxPrefix$rawValue")
    }
  }

  fun getXmx(): String? {
    // singleOrNull yields null both when no option matches and when more than one does.
    return getOptionsByPrefix(strings[33]).singleOrNull()?.trim()
  }

  fun getXmxInMegaBytes(): Int? {
    val rawXmx = getXmx() ?: return null

    val xmxRegex = Regex(strings[5], RegexOption.IGNORE_CASE)
    val matchResult = xmxRegex.matchEntire(rawXmx)

    if (matchResult == null) {
      // A value the regex does not match logs a warning and returns null instead of throwing.
      Logger.warn("${strings[4]}$rawXmx${strings[28]}${xmxRegex.pattern}")
      return null
    }

    val unit = when {
      matchResult.groups[2]!!.value.equals("", ignoreCase = true) -> 1024L
      matchResult.groups[2]!!.value.equals("", ignoreCase = true) -> 1024L * 1024
      matchResult.groups[2]!!.value.equals("", ignoreCase = true) -> 1024L * 1024 * 1024
      else -> 1L
    }

    // Group 1 times unit gives bytes, which are then divided by 1048576. For example, 2048 with a
    // unit of 1024 gives 2, and the integer division drops any fraction.
    return (matchResult.groups[1]!!.value.toLong() * unit / (1024L * 1024L)).toInt()
  }

  fun setSystemProperty(name: String, value: String) {
    Logger.info("${strings[25]}$name${strings[14]}$value")
    val systemPropertyPrefix = "${strings[13]}$name="
    val currentValue = options.firstOrNull { it.trim().startsWith(systemPropertyPrefix) }

    if (currentValue != null) {
      // Writing back at the found index keeps the property's position in the file.
      options[options.indexOf(currentValue)] = "$systemPropertyPrefix$value"
    }
    else {
      options.add("$systemPropertyPrefix$value")
    }
  }

  fun removeSystemProperty(name: String) {
    Logger.info("${strings[23]}$name")
    val systemPropertyPrefix = "${strings[34]}$name"
    // Every line starting with the prefix is removed, not only the first.
    removeOptionsByPrefix(systemPropertyPrefix)
  }

  fun getSystemProperty(name: String): String? = getOptionsByPrefix("${strings[13]}$name=").singleOrNull()?.trim()
  /**
   * Each entry is split at its first '=', so a value may itself contain '='.
   */
  fun getSystemProperties(): List<Pair<String, String>> = getOptionsByPrefix(strings[13]).filter { it.contains('=') }.map { it.substringBefore('=') to it.substringAfter('=') }

  fun addOption(option: String) {
    Logger.info("${strings[40]}$option")
    // Options of this form go through setSystemProperty, so an existing entry is replaced rather
    // than duplicated.
    if (option.startsWith(strings[13]) && option.contains('=')) {
      val name = option.substringBefore('=').substring(2)
      val value = option.substringAfter('=')
      setSystemProperty(name, value)
      return
    }

    // Removing equal lines first leaves a single copy and moves it to the end.
    options.removeIf { it.trim() == option.trim() }
    options.add(option)
  }

  fun removeOption(option: String): Boolean {
    val removed = options.removeIf { it.trim() == option.trim() }
    Logger.info("${strings[26]}$option${strings[8]}$removed")
    return removed
  }

  fun removeOptionsByPrefix(prefix: String) {
    options.removeIf { it.trim().startsWith(prefix) }
  }

  fun applyVmOptions(other: VmOptionsEditor) {
    // The heap size and system properties of other override this editor's values before the
    // remaining options are merged.
    other.getXmx()?.let { setXmx(it) }
    other.getSystemProperties().forEach { (name, value) -> setSystemProperty(name, value) }
    other.options
      .filter { it.isNotBlank() }
      .filterNot { it.startsWith(strings[13]) || it.startsWith(strings[6]) || it.trim().startsWith("") || it in options }
      .forEach { option ->
        if (isGCOption(option)) {
          // Adding a GC option first removes every existing one, so at most one GC option survives
          // the merge.
          options.removeIf { isGCOption(it) }
        }
        options.add(option)
      }
  }

  private fun isGCOption(option: String) = option.startsWith(strings[41]) && option.endsWith(strings[12])

  fun save(path: File) {
    // Read failures are swallowed, so an unreadable file is treated as absent and overwritten.
    val current = runCatching {
      if (path.exists()) {
        readVmOptions(path)
      }
      else {
        null
      }
    }.getOrNull()

    if (current != null && current.options == options) {
      Logger.debug("${strings[7]}$path${strings[32]}")
      return
    }

    Logger.info("${strings[36]}${path}${strings[31]}${current ?: strings[35]}${strings[22]}${this}${strings[27]}")

    path.writeText(toString(), OS.systemCharset)
  }

  /**
   * Every option, including the last, ends with a newline.
   */
  override fun toString(): String = options.joinToString("") { "$it\n" }

  companion object {
    fun readVmOptions(file: File): VmOptionsEditor = fromString(file.readText(OS.systemCharset))

    fun fromString(content: String): VmOptionsEditor = mutableListOf<String>().apply {
      // Blank lines are dropped, but non-blank lines are stored untrimmed.
      content.lines().filter { it.isNotBlank() }.forEach { add(it) }
    }.let(::VmOptionsEditor)

    fun fromList(content: List<String>): VmOptionsEditor = VmOptionsEditor(content.toMutableList())

    // Masked string table, decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val decoded = ArrayList<String>(43)
      decodeSegment("", 6, 123, decoded)
      decodeSegment("", 8, 120, decoded)
      return decoded.toTypedArray()
    }

    // Each entry is preceded by a length char, except the first one whose length is given.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var index = 0
      while (true) {
        out.add(unmask(key, data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          break
        }
        // Each later entry's length is the code of the character just before it, so a character
        // with code 5 means the next five characters form one entry.
        length = data[index].code
        index++
      }
    }

    private fun unmask(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // A one-character entry gets an extra XOR with 0x52 before the positional mask.
        chars[0] = (chars[0].code xor 0x52).toChar()
      }
      val mask = intArrayOf(38, 87, 66, 29, 125, 34, 82)
      for (position in chars.indices) {
        // Each character is XORed with the key combined with a mask entry chosen by position
        // modulo 7, so position 9 uses mask[2].
        chars[position] = (chars[position].code xor (key xor mask[position % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
