/*
 * Matches a whole string against one regular expression from a decoded string table and exposes
 * fixed capture groups as URL parts. The match runs once at construction, and each property reads
 * one group index, giving null, or an empty protocol, when the input does not match or the group
 * is absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlin.text.Regex

/**
 *  Helper class to parse URLs.
 */
class UrlParser(source: String) {

  private val urlRegex = Regex(strings[1])

  /**
   * matchEntire needs the full source to match, so a partial match leaves parsed null and every
   * part empty.
   */
  private val parsed = urlRegex.matchEntire(source)

  val protocol: String get() = parsed?.groups?.get(2)?.value ?: ""

  val username: String? get() = parsed?.groups?.get(4)?.value

  val password: String? get() = parsed?.groups?.get(6)?.value

  val host: String? get() = parsed?.groups?.get(7)?.value

  val port: String? get() = parsed?.groups?.get(8)?.value

  val path: String? get() = parsed?.groups?.get(11)?.value

  val query: String? get() = parsed?.groups?.get(15)?.value

  companion object {
	  // Decodes the obfuscated string table.
	  @Suppress("UNCHECKED_CAST")
	  private val strings: Array<String> = run strings@{
		  val strings = arrayOfNulls<String>(2)
		  var i = 0
		  var s = ""
		  var stringTerminatorIndex = "".length
		  var codeTail = 6
		  var shift = -1
		  while (true) {
			  shift++
			  strings[i++] = run {
				  val key = 37
				  val value = s.substring(shift, shift + codeTail)
				  var codeIndex = -1
				  val chars = value.toCharArray()
				  if (chars.size < 2) {
					  chars[0] = chars[0].code.xor(46).toChar()
				  }
				  while (true) {
					  codeIndex++
					  if (codeIndex >= chars.size) return@run String(chars).intern()
					  // Each char is XORed with 37 combined with a value picked by its position
					  // modulo 7.
					  chars[codeIndex] = chars[codeIndex].code.xor(key xor when (codeIndex % 7) {
							  0 -> 53
							  1 -> 74
							  2 -> 39 xor 35
							  3 -> 32
							  4 -> 2
							  5 -> 115
							  else -> 46
							  }
						  ).toChar()
				  }
				  error("unreachable")
			  }
			  shift += codeTail
			  if (shift >= stringTerminatorIndex) return@strings strings as Array<String>
			  // The char after each segment gives the next segment's length.
			  codeTail = s[shift].code
		  }
		  error("unreachable")
	  }
  }
}
