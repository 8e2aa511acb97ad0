/*
 * Keeps one process-wide translator and offers helpers that translate text with named parameters,
 * pick per-language strings and format dates. The strings used for log messages, parameter
 * wrapping and date patterns come from a table built when the file loads, which every later
 * property reads. The translator starts in English, and setupLocale swaps it. l10nMaybe, tra and
 * trd all read the locale from this shared translator, not from their receiver. trd(String) parses
 * ISO-8601 text and passes it to trd(Instant).
 */
@file:JvmName("I18nKt")

package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.fus.Fus
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n
import org.xnap.commons.i18n.I18nFactory

// Must be initialized before every other property of this file, they all read from it
private val encodedStrings: Array<String> = run {
  // The array has 33 slots, filled in order by count, so the two blocks together must yield at
  // most 33 chunks.
  val strings = Array(33){""}
  var count = 0
  // Each block is a run of chunks; every chunk after the first is prefixed by its length
  fun decodeBlock(data: String, firstLength: Int, key: Int) {
    var length = firstLength
    var position = 0
    while (true) {
      strings[count++] = decodeString(key, unmaskChars(data.substring(position, position + length)))
      position += length
      // Stops once the last chunk reaches or passes the end of data.
      if (position >= data.length) break
      length = data[position].code
      position++
    }
  }
  decodeBlock("", 16, 55)
  decodeBlock("", 6, 126)
  strings
}

private val DEFAULT_LOCALE = Locale.ENGLISH

/**
 * If loading the English bundle with flag 2 throws, it logs the message and loads again with flag
 * 1.
 */
var i18n: I18n = try {
  I18nFactory.getI18n(I18N::class.java, DEFAULT_LOCALE, 2)
}
catch (throwable: Throwable) {
  Logger.warn(encodedStrings[21] + throwable.message)
  I18nFactory.getI18n(I18N::class.java, DEFAULT_LOCALE, 1)
}

/**
 * Replaces the translator only when the locale differs. On failure it logs and returns the
 * previous translator.
 */
fun setupLocale(locale: Locale): I18n {
  if (i18n.getLocale() != locale) {
    try {
      i18n = I18nFactory.getI18n(I18N::class.java, locale, 2)
      Logger.info(encodedStrings[27] + locale)
    }
    catch (t: Throwable) {
      Logger.error(t, encodedStrings[0] + t.message)
    }
  }

  return i18n
}

/**
 * Uses the current locale's language tag as the key, for example "de" for Locale.GERMAN. An absent
 * key returns english.
 */
fun l10nMaybe(english: String, translations: Map<String, String>): String {
  return if (translations.containsKey(i18n.locale.toLanguageTag())) {
    translations[i18n.locale.toLanguageTag()] ?: english
  }
  else {
    english
  }
}

/**
 * For each pair, checks for the name wrapped in entries 22 and 4. If found, replaces the name
 * wrapped in entries 24 and 6 with the value. Pairs whose wrapped name is missing are skipped.
 */
fun I18n.tra(text: String, vararg parameters: Pair<String, String>): String {
  val cachedValue = I18N.cachedValue
  var localized = i18n.tr(text)
  for (parameter in parameters) {
    if (localized.contains(encodedStrings[22] + parameter.first + encodedStrings[4])) {
      localized = localized.replace(encodedStrings[24] + parameter.first + encodedStrings[6], parameter.second)
      // When the shared value is null, it stores a one-slot group array and stops after the first
      // substitution.
      if (cachedValue == null) {
        Fus.GroupCollection.FusGroup.setCachedGroups(arrayOfNulls<Fus.GroupCollection.FusGroup>(1))
        break
      }
    }
  }
  return localized
}

/**
 * trd looks up keys by language tag, so a language gets a pattern only when its enum string equals
 * that tag.
 */
private val localesToDateFormats = mapOf(
  UILanguage.DE.toString() to encodedStrings[12],
  UILanguage.EN.toString() to encodedStrings[5],
  UILanguage.ES_ES.toString() to encodedStrings[17],
  UILanguage.FR.toString() to encodedStrings[23],
  UILanguage.JA.toString() to encodedStrings[2],
  UILanguage.KO.toString() to encodedStrings[11],
  UILanguage.PT_BR.toString() to encodedStrings[8],
  UILanguage.RU.toString() to encodedStrings[18],
  UILanguage.ZH_CN.toString() to encodedStrings[20]
)

fun I18n.trd(date: Instant): String {
  val locale = i18n.locale
  val lang = locale.toLanguageTag()
  return if (localesToDateFormats.containsKey(lang)) {
    // Applies the offset in effect now to every date, whatever offset held at that instant.
    val parsedDateTime = LocalDateTime.ofInstant(date, OffsetDateTime.now().offset)

    val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(localesToDateFormats[lang]).withLocale(locale)
    formatter.localizedBy(locale).format(parsedDateTime)
  }
  else {
    // Unsupported languages get the instant's ISO-8601 UTC form.
    val text = date.toString()
    if (Fus.GroupCollection.FusGroup.getCachedGroups() != null) {
      I18N.cachedValue = ""
    }
    text
  }
}

fun I18n.trd(date: String): String {
  val lang = i18n.getLocale().toLanguageTag()
  return if (localesToDateFormats.containsKey(lang)) {
    // Only supported languages parse the input, and text that cannot be parsed throws
    // DateTimeParseException. Other languages get the input back unchecked.
    val instant: Instant = Instant.parse(date)
    trd(instant)
  }
  else {
    date
  }
}

// A chunk of a single char carries an extra mask on that char
private fun unmaskChars(chunk: String): CharArray {
  // An empty chunk throws here, because chars[0] is read.
  val chars = chunk.toCharArray()
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x11).toChar()
  return chars
}

/**
 * XORs each char with key XOR a value picked by index mod 7. For example, index 8 picks 0x65, so
 * key 55 (0x37) gives mask 0x52. The result is interned.
 */
private fun decodeString(key: Int, encodedChars: CharArray): String =
  encodedChars.mapIndexed { i, char ->
    when (i % 7) {
      0 -> 0x38
      1 -> 0x65
      2 -> 0x77
      3 -> 0x64
      4 -> 0x34
      5 -> 0x7a
      else -> 0x11
    }.let { (char.code xor (key xor it)).toChar() }
  }.joinToString("").intern()
