/*
 * Loads one enterprise machine configuration at construction and publishes it through a state
 * flow. An administrator-level source wins over the per-user file: in snapshot builds that can be
 * an environment-supplied server URL, otherwise the admin file. Later calls can replace the
 * user-level config from a link suggestion and save its raw bytes, or clear it when leaving the
 * organization. Both calls are refused or limited while an admin-level config is in effect. Log
 * messages and both file names come from a table decoded once in the companion object, so the
 * paths exist before any instance is built.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class EnterpriseConfigManagerImpl : EnterpriseConfigManager {

    /**
     * A SupervisorJob keeps one failing child from cancelling its siblings, and the IO dispatcher
     * suits the file work done here.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.IO

    private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
    override val solidConfig: StateFlow<TbeMachineConfig?>
        get() = _solidConfig.asStateFlow()

    /**
     * Fixed at construction: true only when the admin read, including the debug path, returned a
     * config; it then blocks user-level changes.
     */
    override val hasAdminLevelConfig: Boolean

    init {
        val adminLevelConfig = tryReadAdminConfig()
        // The user file is read only when the admin read yields null, so an admin config fully
        // hides any user config.
        val config = adminLevelConfig ?: tryReadUserConfig()
        _solidConfig = MutableStateFlow(config)
        hasAdminLevelConfig = adminLevelConfig != null
    }

    private fun tryReadAdminConfig(): TbeMachineConfig? {

        // Applies only in snapshot builds with a non-blank environment value, and builds an
        // in-memory config with that URL, no logo and an empty trust store.
        fun getDebugConfig(): TbeMachineConfig? {
            if (Build.isSNAPSHOT) {
                val url = System.getenv(strings[4])?.takeIf { it.isNotBlank() }
                if (url != null) {
                    Logger.error(strings[13])
                    return object : TbeMachineConfig {
                        override val tbeServerUrl: String
                            get() = url
                        override val companyLogoUrl: String? = null
                        override val companyName = decode(94, prepare("", 0x56), DEBUG_CONFIG_MASKS)
                        override val httpsTrustStore: List<X509Certificate> = emptyList()
                    }
                }
            }
            return null
        }

        // A debug config skips the admin file checks entirely.
        getDebugConfig()?.let { return it }

        if (!adminConfigPath.exists()) {
            return null
        } else {
            Logger.info(strings[16] + adminConfigPath)
        }

        if (!adminConfigPath.canRead()) {
            Logger.warn(strings[14] + adminConfigPath + strings[1])
            return null
        }

        // A writable admin file is only warned about; reading continues.
        if (adminConfigPath.canWrite()) {
            Logger.warn(strings[18] + adminConfigPath + strings[19])
        }

        return tryReadConfigFromFile(adminConfigPath)?.also {
            Logger.info(strings[21] + adminConfigPath)
        }
    }

    private fun tryReadUserConfig(): TbeMachineConfig? {
        if (!userConfigPath.exists()) return null
        else {
            Logger.info(strings[5] + userConfigPath)
        }

        if (!userConfigPath.canRead()) {
            Logger.warn(strings[15] + userConfigPath + strings[9])
            return null
        }

        return tryReadConfigFromFile(userConfigPath)?.also {
            Logger.info(strings[10] + userConfigPath)
        }
    }

    /**
     * Any exception while parsing is logged and turned into null, so a bad file never fails
     * construction and the caller falls back to the next source.
     */
    private fun tryReadConfigFromFile(file: File): TbeMachineConfig? = try {
        TbeMachineConfigFactory.fromConfigLocation(file.toPath())
    } catch (e: Exception) {
        Logger.warn(strings[11] + file)
        null
    }

    override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
        if (hasAdminLevelConfig) {
            Logger.warn(strings[8] + adminConfigPath)
            return
        }

        Logger.info(strings[0])
        // The new config is published before the permission check, so an existing unwritable file
        // leaves it active only in memory.
        _solidConfig.value = newConfig.config

        if (userConfigPath.exists() && !userConfigPath.canWrite()) {
            Logger.error(strings[3] + userConfigPath + strings[2])
            return
        }

        // coroutineScope waits for the launched write, so this returns only once the bytes are
        // written, and a write exception reaches the caller.
        coroutineScope {
            launch(Dispatchers.IO) {
                userConfigPath.writeBytes(newConfig.rawBytes)
            }
        }
    }

    override suspend fun leaveOrganization() {
        // When an admin config exists and this override is non-null, the method still deletes the
        // user file and clears the flow, though the admin file stays.
        val leaveOverride = EnterpriseApplicationHandler.leaveOverride()
        if (hasAdminLevelConfig) {
            Logger.error(strings[17] + adminConfigPath)
            if (leaveOverride == null) {
                return
            }
        }

        Logger.info(strings[20] + solidConfig.value?.tbeServerUrl)
        userConfigPath.delete()
        _solidConfig.value = null
    }

    /**
     * Null when no config is active; otherwise chosen by the flag, so a debug config reports the
     * admin path even though no file was read.
     */
    override val configPath: File?
        get() = solidConfig.value?.run {
            if (hasAdminLevelConfig) adminConfigPath else userConfigPath
        }

    companion object {
        // Log messages and file names are stored encoded and decoded on class load.
        private val strings: Array<String> = ArrayList<String>(22).also {
            // Segments are appended in order, and that order fixes which index in strings each
            // message or file name has.
            unpackStrings("", 37, 11, it)
            unpackStrings("", 21, 51, it)
        }.toTypedArray()

        private val adminConfigPath = StandardPaths.systemAppDataFile / strings[12]
        private val userConfigPath = StandardPaths.appLocalDataLocationFile / strings[7]

        private val STRING_TABLE_MASKS = intArrayOf(124, 30, 74, 54, 94, 97, 123)
        private val DEBUG_CONFIG_MASKS = intArrayOf(32, 87, 30, 13, 87, 33, 86)

        // Each entry is preceded by a char holding its length; the first length is passed in.
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var position = -1
            var length = firstLength
            // With a first length of 3, characters 0 to 2 form the first entry, the character at 3
            // gives the next length, and the increment skips past it.
            while (true) {
                position++
                into += decode(key, prepare(packed.substring(position, position + length), 0x7b), STRING_TABLE_MASKS)
                position += length
                if (position >= packed.length) break
                length = packed[position].code
            }
        }

        private fun prepare(encoded: String, singleCharMask: Int): CharArray {
            val chars = encoded.toCharArray()
            // Only single-character strings get this extra XOR before decoding; longer ones pass
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
            for (i in chars.indices) {
                // Each character is XORed with key XOR masks[i % 7], so the masks repeat every
                // seven characters; character 8 uses masks[1].
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
