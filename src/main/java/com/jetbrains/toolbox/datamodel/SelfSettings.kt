/*
 * Exposes a settings key string and a date-time formatter, both read from a private three-entry
 * table. The table is built once when this file's class initializes, from a single encoded part.
 * The formatter takes entry 2 as its pattern and the default time zone as it is at that moment, so
 * later changes to the default zone do not reach it.
 */
package com.jetbrains.toolbox.datamodel

import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Builds the string table from its encoded form, decoded with key 74.
private val strings: Array<String> = run {
    val ss = Array<String>(3) { "" }
    var i = 0
    val s = ""
    val length = s.length
    var c = 20
    var pos = -1
    while (true) {
        pos++
        val part = s.substring(pos, pos + c)
        // Uses the same positional XOR scheme as the companion tables, with the fixed key 74 and
        // no second part.
        ss[i++] = run {
            val charArray = part.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 5).toChar()
            }
            val size = charArray.size

            for (index in 0 until size) {
                val char = charArray[index]
                charArray[index] = (char.code xor (74 xor when (index % 7) {
                    0 -> 12
                    1 -> 1
                    2 -> 43
                    3 -> 113
                    4 -> 106
                    5 -> 93
                    else -> 5
                })).toChar()
            }

            String(charArray).intern()
        }
        pos += c
        // With only one part, the loop stops as soon as pos reaches the end instead of switching
        // to another part.
        if (pos >= length) break
        c = s[pos].code
    }
    ss
}

@JvmField
val PRIVACY_POLICY_SETTINGS_VERSION_KEY: String = strings[0]

val TOOLBOX_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern(strings[2]).withZone(ZoneId.systemDefault())
