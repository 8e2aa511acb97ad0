/*
 * Holds the application's settings in a state flow, loaded from a JSON file when the object is
 * built and written back whenever the value changes. Loading tries a full decode first; if that
 * fails it walks the raw JSON and decodes each section on its own, so a malformed section falls
 * back to its defaults while the rest is kept. All loading and saving depends on storage having a
 * first run date; without one, settings stay at defaults and nothing is written. The proxy
 * password goes through the keychain, and the log texts, keys and seed file contents come from a
 * string table decoded lazily at the end of the file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.NetworkSettings
import com.jetbrains.toolbox.datamodel.OrderingSettings
import com.jetbrains.toolbox.datamodel.ProjectSettings
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.datamodel.ToolsSettings
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.manager.StorageManager

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import org.tinylog.kotlin.Logger

/**
 * The default context pairs a SupervisorJob, so one failed child coroutine does not cancel the
 * others, with the IO dispatcher for file writes and a logging exception handler; launch in init
 * runs on this context.
 */
class SettingsManagerImpl(
    val settingsFile: File,
    val storage: StorageManager,
    val keychain: Keychain,
    private val myShellPathsResolver: OSShellLaunchersPathResolver = OSShellLaunchersPathResolver(),
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler
) : SettingsManager {

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so this value is set
     * before isFirstRun and before the collector in init starts.
     */
    override val settings = MutableStateFlow<SelfSettings>(loadSettingsOnStart())

    /**
     * Evaluated after loadSettingsOnStart, which may already have created the file, so this
     * reflects the file as that method left it; swapping these two declarations changes the
     * result.
     */
    override val isFirstRun: Boolean = !settingsFile.exists()

    init {
        val st = storage.storage.value
        if (st.firstRunDate != null) launch {
            // persist every change and follow the selected UI language
            settings.collect {
                // A state flow gives a new collector its current value at once, so the file is
                // rewritten as soon as collection starts; equal consecutive values are not emitted
                // again.
                saveSettings()
                val locale = settings.value.ui.language.locale
                if (i18n.locale != locale) {
                    setupLocale(locale)
                }
            }
        }
    }

    override val proxyCredentialsRequired = Signal<String>()

    val modalActionProgress = Signal<String>()
    val modalActionFinished = Signal<Unit>()

    /**
     * Never kept in settings: each read and write goes straight to the keychain, and a missing
     * entry reads as an empty string.
     */
    override var proxyPassword: String
        get() = keychain.fetchFromKeychain(strings[5]) ?: ""
        set(value) { keychain.writeToKeychain(strings[23], value) }

    /**
     * Returns null when shell scripts are disabled, the configured location when one is set, and
     * otherwise whatever the resolver picks.
     */
    fun getShellLinksFolderOrDefault(): String? {
        if (settings.value.shellScripts.enabled.not()) return null
        return settings.value.shellScripts.location ?: myShellPathsResolver.resolveShellLinksTargetFolder()
    }

    private fun loadSettingsOnStart(): SelfSettings {
        if (storage.storage.value.firstRunDate == null) return SelfSettings()

        return try {
            // A missing or zero-length file is seeded with fixed content before reading, so
            // loadSettings has text to parse.
            if(!settingsFile.exists()) {
                Logger.warn("$settingsFile${strings[4]}")
                settingsFile.writeText(strings[41])
            } else if (settingsFile.length() == 0L) {
                Logger.warn("$settingsFile${strings[38]}")
                settingsFile.writeText(strings[1])
            }
            loadSettings()
        } catch (e: Throwable) {
            Logger.error(e, strings[35])
            SelfSettings()
        }
    }

    /**
     * If the full decode throws, the text is parsed again as plain JSON, with unparseable text
     * becoming an empty object, and the result goes to the section-by-section recovery.
     */
    private fun loadSettings(): SelfSettings {
        return try {
            SelfSettings.parser.decodeFromString(SelfSettings.serializer(), settingsFile.readText())
        } catch (e: Throwable) {
            Logger.error(strings[6] + e.message)
            settingsFile.copyTo(File(settingsFile.absolutePath + ""), true)
            val prefs = try {
                SelfSettings.parser.parseToJsonElement(settingsFile.readText())
            } catch (e: Throwable) {
                JsonObject(emptyMap())
            }
            loadSettingsSafe(prefs)
        }
    }

    // here we do our best to at least load something in case the settings file has an incorrect schema
    private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
        // A top-level array or primitive has no sections to recover, so everything takes its
        // defaults.
        if (rawSettings !is JsonObject) return SelfSettings()
        // Projects are read as a map of raw objects and each entry is decoded separately; an empty
        // path makes getNodeSafe return the entry itself. A bad entry becomes a default
        // ProjectSettings, but a value that is not an object makes the whole map decode from an
        // empty object, leaving no projects.
        val projects = loadSafe(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), strings[33])
            .map { it.key to loadSafe(it.value, ProjectSettings.serializer()) }.toMap().toMutableMap()
        val proxyType = safePrimitiveAt(
            rawSettings, arrayOf(strings[24], strings[28])
        ) {
            try {
                // A missing, null or empty value means DISABLED, and a decode error is logged and
                // also gives DISABLED.
                if (it.contentOrNull.isNullOrEmpty()) ProxyType.DISABLED
                else jsonx.decodeFromString(ProxyType.serializer(), it.content)
            } catch (e: Throwable) {
                Logger.warn(strings[12] + e.message)
                ProxyType.DISABLED
            }
        }
        val internal = loadSafe(rawSettings, InternalSettings.serializer(), strings[31])
        // A missing or non-boolean value gives true; settingsVersion below falls back to 2 in the
        // same way.
        val isFirstRun = safePrimitiveAt(rawSettings, arrayOf(strings[16])) { it.booleanOrNull } ?: true
        val isTestAccount = safePrimitiveAt(rawSettings, arrayOf(strings[20])) { it.contentOrNull }
        val settingsVersion = safePrimitiveAt(rawSettings, arrayOf(strings[34])) { it.intOrNull } ?: 2
        val shellLinksFolder = loadSafe(rawSettings, OrderingSettings.serializer(), strings[2])
        val proxyManual = safePrimitiveAt(rawSettings, arrayOf(strings[26], strings[39])) { it.contentOrNull ?: "" }
        val proxyManualAddresses = safePrimitiveAt(rawSettings, arrayOf(strings[26], strings[17])) {
            it.contentOrNull ?: ""
        }
        val proxyManualPort = safePrimitiveAt(rawSettings, arrayOf(strings[26], strings[7])) {
            // Takes a number or a numeric string: 8080 and "8080" both give 8080, while "abc" or a
            // missing value gives 0.
            it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0
        }
        val auth = loadSafe(rawSettings, ProxyAuthSettings.serializer(), strings[26], strings[37])
        // The proxy is built with enabled set to false and only takes a stored flag when that
        // value is a real boolean.
        val proxy = ProxySettings(proxyType, false, proxyManual, proxyManualAddresses, proxyManualPort, auth)
        safePrimitiveAt(rawSettings, arrayOf(strings[26], strings[36])) { it.booleanOrNull }?.let { proxy.enabled = it }
        val shellScriptsSettings = loadSafe(rawSettings, ShellScriptsSettings.serializer(), strings[13])
        val statistics = loadSafe(rawSettings, StatisticsSettings.serializer(), strings[25])
        val network = loadSafe(rawSettings, NetworkSettings.serializer(), strings[9])
        val ui = loadSafe(rawSettings, UISettings.serializer(), strings[27])
        val tools = loadSafe(rawSettings, ToolsSettings.serializer(), strings[0])
        val update = loadSafe(rawSettings, UpdateSettings.serializer(), strings[32])
        val jetBrainsAccount = loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), strings[14])
        return SelfSettings(
            internal,
            isFirstRun,
            isTestAccount,
            settingsVersion,
            shellLinksFolder,
            projects,
            proxy,
            shellScriptsSettings,
            statistics,
            network,
            ui,
            tools,
            update,
            jetBrainsAccount
        )
    }

    /**
     * The node at path is decoded when it is an object; otherwise, and after any decode error, the
     * serializer's defaults are decoded from an empty object. If that default decode also throws,
     * the error escapes to loadSettingsOnStart.
     */
    private fun <T> loadSafe(
        jsonObject: JsonObject,
        serializer: KSerializer<T>,
        vararg path: String
    ): T {
        return try {
            when (val v = getNodeSafe(jsonObject, path)) {
                is JsonObject -> SelfSettings.parser.decodeFromJsonElement(serializer, v)
                else -> SelfSettings.parser.decodeFromJsonElement(
                    serializer,
                    JsonObject(emptyMap())
                )
            }
        } catch (e: Throwable) {
            Logger.debug(strings[40] + path)
            SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        }
    }

    /**
     * A missing node is passed to extract as JsonNull, whose boolean, int and content accessors
     * all return null. The same happens when the node is an object or array, or when extract
     * itself throws.
     */
    private inline fun <T> safePrimitiveAt(
        jsonObject: JsonObject,
        path: Array<String>,
        extract: (JsonPrimitive) -> T
    ): T {
        val entrySearch = getNodeSafe(jsonObject, path)
        return if (entrySearch == null) {
            extract(JsonNull)
        } else {
            try {
                extract(entrySearch.jsonPrimitive)
            } catch (e: Throwable) {
                Logger.debug(strings[19] + path.joinToString("") + strings[8] + e.message)
                extract(JsonNull)
            }
        }
    }

    // walks the path; stops at the first element that is not an object
    private fun getNodeSafe(jsonObject: JsonObject, nodes: Array<out String>): JsonElement? {
        // The return inside the inline fold leaves getNodeSafe at once with the first non-object
        // value. With path a, b: {"a":{"b":true}} gives true, {"a":5} gives 5 without looking up
        // b, and {} gives null.
        return nodes.fold<String, JsonElement?>(jsonObject) { acc, key ->
            when (acc) {
                !is JsonObject -> return acc
                else -> acc[key]
            }
        }
    }

    override val onProxyCredentialsRequired: Slot<String>
        get() = proxyCredentialsRequired.slot

    override val onModalActionProgress: Slot<String>
        get() = modalActionProgress.slot

    override val onModalActionFinished: Slot<Unit>
        get() = modalActionFinished.slot

    /**
     * Writes with diskWriter, a format separate from the parser used for reading.
     */
    fun serializeSettings(): String = SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings.value)

    private fun saveSettings() {
        // Called from the collector for every emission, and rewrites the whole file each time.
        if (OS.isWindows) {
            Win32Integration.setFileAttributesNormal(settingsFile)
        }
        settingsFile.writeText(serializeSettings())
    }
}

// encoded string table: two blocks of length-prefixed chunks, each block with its own key
private val strings: Array<String> by lazy<Array<String>> {
    // Fills 42 slots. Each chunk is read and decoded, and then the character after it gives, as
    // its char code, the length of the next chunk. The first chunk's length and the key are set in
    // code for each of the two blocks.
    val strings = Array<String>(42) { "" }
    var count = 0
    var cipher = ""
    var cipherLength = cipher.length
    var chunkLength = 5
    var start = -1
    var key = 109
    var lastBlock = false
    while (true) {
        start++
        strings[count++] = decodeString(key, toKeyChars(cipher.substring(start, start + chunkLength)))
        start += chunkLength
        if (start < cipherLength) {
            chunkLength = cipher[start].code
            continue
        }
        if (lastBlock) break
        cipher = ""
        cipherLength = cipher.length
        chunkLength = '#'.code
        start = -1
        key = 63
        lastBlock = true
    }
    strings
}

/**
 * Input of a single character has that character XORed with 3; longer input is returned unchanged.
 */
private fun toKeyChars(s: String): CharArray {
    val bytes = s.toCharArray()
    if (bytes.size < 2) {
        bytes[0] = (bytes[0].code xor 3).toChar()
    }
    return bytes
}

/**
 * XORs each character with the key combined with a mask chosen by position modulo 7, then interns
 * the result.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in 0..<chars.size) {
        val c = chars[i]
        val mask = when (i % 7) {
            0 -> 45
            1 -> 75
            2 -> 93
            3 -> 11
            4 -> 120
            5 -> 41
            else -> 3
        }
        chars[i] = (c.code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
