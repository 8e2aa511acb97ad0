/*
 * Builds and reads kotlinx JSON trees: `json` and `toJsonNode` turn plain Kotlin values, maps,
 * lists and settings objects into `JsonElement`s. The `JsonElement?` accessors read them back with
 * fallbacks, and `get` walks nested keys. Both converters draw their error-message prefixes from
 * the shared `strings` table, which is filled once when the file's top-level state is first
 * initialised. The parse helpers and the two `Json` instances set how text is decoded and
 * pretty-printed.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Masked string table, decoded once from two length-prefixed blobs
private val strings: Array<String?> = arrayOfNulls<String>(24).also { table ->
    val next = unpackStrings("", 5, 3, table, 0)
    // The second blob starts at the slot returned by the first call, so the two blobs fill one
    // contiguous run of the table.
    unpackStrings("", 50, 121, table, next)
}

/**
 * Lenient parsing accepts relaxed syntax, and unknown keys are dropped instead of failing decoding
 * of typed classes.
 */
val jsonx = Json { ignoreUnknownKeys = true; isLenient = true }
/**
 * `encodeDefaults` writes fields that still hold their default value, so the pretty output shows
 * every field.
 */
val jsonxPrettyPrinted = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
fun json(m: Map<String, Any?>) = json(m.entries.map { Pair(it.key, it.value) })
fun json(vararg items: Pair<String, Any?>) = json(items.toList())
private fun json(items: Iterable<Pair<String, Any?>>): JsonObject {
    // Branch order matters: a `JsonObject` is a `Map` but not a `LinkedHashMap`, so it reaches the
    // `JsonElement` branch, while a plain `HashMap` falls through to `error`. Instants are written
    // with the system zone's offset.
    return JsonObject(items.map { (key, value) ->
        key to when (value) {
            is String -> JsonPrimitive(value)
            is Int -> JsonPrimitive(value)
            is Long -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Instant -> JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.atZone(ZoneId.systemDefault())))
            is List<*> -> jsonArray(value.map { it.toJsonNode() })
            is LinkedHashMap<*, *> ->
                JsonObject(value.entries.map { (key, value) -> key as String to value.toJsonNode() }.toMap())
            is JsonElement -> value
            // Each settings type is encoded with `SelfSettings.parser`, so that parser's
            // configuration governs their field output.
            null -> JsonNull
            is ChannelSettings ->
                SelfSettings.parser.encodeToJsonElement(ChannelSettings.serializer(), value)
            is ProjectSettings ->
                SelfSettings.parser.encodeToJsonElement(ProjectSettings.serializer(), value)
            is InternalSettings ->
                SelfSettings.parser.encodeToJsonElement(InternalSettings.serializer(), value)
            is OrderingSettings ->
                SelfSettings.parser.encodeToJsonElement(OrderingSettings.serializer(), value)
            is PrivacyPolicySettings ->
                SelfSettings.parser.encodeToJsonElement(PrivacyPolicySettings.serializer(), value)
            is ProxySettings ->
                SelfSettings.parser.encodeToJsonElement(ProxySettings.serializer(), value)
            is ShellScriptsSettings ->
                SelfSettings.parser.encodeToJsonElement(ShellScriptsSettings.serializer(), value)
            is StatisticsSettings ->
                SelfSettings.parser.encodeToJsonElement(StatisticsSettings.serializer(), value)
            is NetworkSettings ->
                SelfSettings.parser.encodeToJsonElement(NetworkSettings.serializer(), value)
            is UISettings ->
                SelfSettings.parser.encodeToJsonElement(UISettings.serializer(), value)
            is ToolsSettings ->
                SelfSettings.parser.encodeToJsonElement(ToolsSettings.serializer(), value)
            is UpdateSettings ->
                SelfSettings.parser.encodeToJsonElement(UpdateSettings.serializer(), value)
            is JetBrainsAccountSettings ->
                SelfSettings.parser.encodeToJsonElement(JetBrainsAccountSettings.serializer(), value)
            else -> error(strings[13] + value::class.simpleName)
        }
    }.toMap())
}
fun MutableMap<String, JsonElement>.put(k: String, v: Int) {
    put(k, JsonPrimitive(v))
}
/**
 * A null `s` becomes `JsonNull`, because `JsonPrimitive(String?)` maps null to it.
 */
fun MutableMap<String, JsonElement>.put(k: String, s: String?) {
    put(k, JsonPrimitive(s))
}
fun MutableMap<String, JsonElement>.put(k: String, b: Boolean) {
    put(k, JsonPrimitive(b))
}
/**
 * Lets callers write `map["k"] = otherMap`; each value is already a `JsonElement` and passes
 * through unchanged.
 */
operator fun MutableMap<String, JsonElement>.set(k: String, v: Map<String, JsonElement>) {
    put(k, json(v))
}
fun MutableMap<String, JsonElement>.put(k: String, v: Map<String, JsonElement>) {
    put(k, json(v))
}
fun Instant.toISOString(): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(atZone(ZoneId.systemDefault()))
/**
 * `LocalDateTime.from` keeps only the local fields, so any offset in `str` is discarded and
 * `zoneOffset` is applied instead. The default is the system zone's offset at call time.
 */
fun parseDateTime(str: String, zoneOffset: ZoneOffset = OffsetDateTime.now().offset): Instant =
    LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(str)).toInstant(zoneOffset)
fun jsonArray(nodes: Iterable<JsonElement> = emptyList()) = JsonArray(nodes.toList())
fun jsonArray(vararg nodes: JsonElement) = JsonArray(nodes.toList())
fun jsonArray(vararg stringNodes: String) = JsonArray(stringNodes.map { JsonPrimitive(it) })
fun Any?.toJsonNode(): JsonElement {
    // Unlike `json`, this has no `Instant` or settings branches. A `JsonArray` matches `Iterable`
    // and is rebuilt element by element, and `JsonNull` is returned as is because it is a
    // `JsonPrimitive`. A `LinkedHashMap` with a non-String key throws `ClassCastException`.
    return when (this) {
        is String -> JsonPrimitive(this)
        is Int -> JsonPrimitive(this)
        is Long -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is JsonObject -> this
        is JsonPrimitive -> this
        null -> JsonNull
        is LinkedHashMap<*, *> ->
            JsonObject(entries.map { (k, v) -> k as String to v.toJsonNode() }.toMap())
        is Iterable<*> -> jsonArray(map { it.toJsonNode() })
        else -> throw Exception(strings[5] + this::class.java + strings[3])
    }
}

fun JsonElement?.toObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
fun JsonElement?.toArray(): JsonArray = this as? JsonArray ?: jsonArray()
/**
 * `jsonPrimitive` throws `IllegalArgumentException` for an object or array, so the default only
 * covers null, `JsonNull` or unparsable content.
 */
fun JsonElement?.toBool(defaultValue: Boolean = false): Boolean = this?.jsonPrimitive?.booleanOrNull ?: defaultValue
fun JsonElement?.toInt(defaultValue: Int = 0): Int = this?.jsonPrimitive?.intOrNull ?: defaultValue
fun JsonElement?.asString(defaultValue: String = ""): String = this?.jsonPrimitive?.contentOrNull ?: defaultValue
fun JsonElement?.asText(defaultValue: String = ""): String = this?.asString(defaultValue) ?: defaultValue
/**
 * Each key descends one level. A missing key makes `v` null, and null is kept to the end, but a
 * non-object in the middle throws. An empty path returns the receiver.
 */
operator fun JsonElement?.get(vararg path: String): JsonElement? {
    var v: JsonElement? = this
    path.forEach { v = v?.jsonObject?.get(it) }
    return v
}

/**
 * This throws if the text is not valid JSON or its root is not an object.
 */
fun objectFromString(string: String): JsonObject = jsonx.parseToJsonElement(string).jsonObject
fun parseJsonObject(buf: ByteArray, contextMoniker: String): JsonObject = buf.inputStream().use {
    jsonx.parseToJsonElement(String(it.readAllBytes(), Charsets.UTF_8)).jsonObject
}

// Fills the table from a blob of segments, each introduced by a length char; returns the next free slot
private fun unpackStrings(blob: String, firstLength: Int, key: Int, table: Array<String?>, startIndex: Int): Int {
    // Segment layout: the first segment's length is given. After each segment, the next char's
    // code is the next length, and that char is skipped. For example, with `firstLength` 5, chars
    // 0..4 form slot `startIndex`, and `blob[5].code` sets the length of the segment that starts
    // at 6.
    var index = startIndex
    var start = 0
    var length = firstLength
    while (true) {
        table[index++] = unmask(key, unmaskChars(blob.substring(start, start + length)))
        start += length
        // The returned value is one past the last filled slot, which lets a later call continue
        // the table.
        if (start >= blob.length) return index
        length = blob[start].code
        start++
    }
}

private fun unmaskChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Only one-char segments get this extra xor, applied to their single char before `unmask`.
        chars[0] = (chars[0].code xor 0x40).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The salt cycles every seven chars, so index 8 uses the same salt as index 1. Each char
        // is xored with `key xor salt`; for example, key 3 at index 0 uses 3 xor 88 = 91.
        val salt = when (index % 7) {
            0 -> 88
            1 -> 123
            2 -> 25
            3 -> 38
            4 -> 87
            5 -> 54
            else -> 64
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    // Interning makes equal decoded strings share one instance with the JVM string pool.
    return String(chars).intern()
}
