/*
 * Keeps the enterprise setup of installed IntelliJ-platform tools in line with a machine config.
 * On install, change and refresh, and in a background pass scheduled at construction, each
 * eligible tool either gets two system properties in its channel VM options plus server-fetched
 * settings, or has those properties and its stored enterprise state cleared. The enabled path
 * posts the tool's type and build with an account token. It then applies the returned VM options,
 * disabled-plugin lists and auto-installed plugins, recording each in channel settings so a later
 * run can tell enterprise entries from user ones. All text constants are read by index from arrays
 * decoded when the file loads.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ActionProgress.ProgressType
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.VmOptionsEditor
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.datamodel.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.util.FileUtil
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.configPath
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.httpClient
import com.jetbrains.toolbox.isEmptyDirectory
import com.jetbrains.toolbox.vmOptionsPath

import java.io.File
import java.util.UUID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.tinylog.kotlin.Logger

/**
 * Lookup table read by index throughout the handler; an index beyond the decoded entries throws
 * ArrayIndexOutOfBoundsException at the point of use.
 */
private val strings: Array<String> = decodeStrings(
    intArrayOf(55, 114, 6, 92, 63, 113, 118),
    0x76,
    Triple("", 26, 6),
    Triple("", 47, 90)
)

/**
 * Read only by the log line of the background task scheduled in the init block.
 */
private val backgroundTaskStrings: Array<String> = decodeStrings(
    intArrayOf(94, 38, 97, 54, 20, 124, 79),
    0x4f,
    Triple("", 47, 17)
)

/**
 * Read only by setPredefinedVmOptions, which takes the name of an environment variable from it on
 * Linux.
 */
private val vmOptionsLambdaStrings: Array<String> = decodeStrings(
    intArrayOf(94, 68, 57, 33, 66, 65, 110),
    0x6e,
    Triple("", 23, 45),
    Triple("", 26, 119)
)

// Each segment holds packed entries; the first has the given length, every later one is prefixed by its length.
private fun decodeStrings(keys: IntArray, singleXor: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
    // Results of all segments go into one list in order, so indices run across segments. Within a
    // segment, after taking length chars the code reads the next char's code as the following
    // length and skips it. For example, an 8-char segment with firstLength 3 yields chars 0..3; if
    // the char at 3 has code 4, it then yields chars 4..8, and index 8 ends the segment.
    val decoded = ArrayList<String>()
    for ((encoded, firstLength, seed) in segments) {
        var length = firstLength
        var index = 0
        while (true) {
            decoded += decodeString(seed, decodeChars(encoded.substring(index, index + length), singleXor), keys)
            index += length
            // The loop ends only when index reaches the end; a length prefix that runs past the
            // end makes substring throw.
            if (index >= encoded.length) break
            length = encoded[index].code
            index++
        }
    }
    return decoded.toTypedArray()
}

private fun decodeChars(text: String, singleXor: Int): CharArray {
    val chars = text.toCharArray()
    // Only one-char entries get this extra XOR with singleXor; longer entries go to decodeString
    // unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleXor).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray, keys: IntArray): String {
    for (index in chars.indices) {
        // The key cycles every 7 positions, so keys needs at least 7 values; position 9, for
        // example, uses seed xor keys[2].
        chars[index] = (chars[index].code xor (seed xor keys[index % 7])).toChar()
    }
    // Interning makes equal decoded entries share one String instance.
    return String(chars).intern()
}

/**
 * Every per-item path goes through configureItem or the background pass, and both end in
 * enableEnterprise or disableEnterprise.
 */
class EnterpriseApplicationHandler(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
    private val pendingActions: ApplicationPendingActions,
    private val progressManager: ProgressManager,
    private val channelSettingsManager: ChannelSettingsManager,
    private val locals: LocalApplications,
    private val history: LocalApplicationsHistoryHolder,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val intelliJPluginsProxy: IntelliJPluginsProxy
) : ApplicationHandler() {
    init {
        // Re-apply the enterprise settings to all installed tools in the background
        backgroundTaskScheduler.schedule {
            Logger.info(backgroundTaskStrings[1])
            updateEnterpriseVmOptionsForAllTools()
        }
    }

    /**
     * These are assigned after the init block runs, so the scheduled task sees them only because
     * it runs after construction.
     */
    private val TBE_TRUST_KEY = strings[18]
    private val TBE_AUTH_KEY = strings[14]
    /**
     * Unknown fields in server responses are skipped instead of failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    public override val name: String
        get() = strings[32]

    public override suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress
    ) {
        configureItem(item, progress)
    }

    /**
     * Unlike install and refresh, a change without a config returns early, so it never reaches
     * disableEnterprise.
     */
    public override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        if (enterpriseConfigManager.solidConfig.value == null) return
        configureItem(item, progress)
    }

    public override suspend fun onApplicationRefresh(
        item: LocalFeedItem,
        progress: ActionProgress?
    ) {
        // A caller-supplied progress is used directly; otherwise a hidden pending action is
        // subscribed, and if that yields null, the item is left untouched.
        if (progress != null) {
            configureItem(item, progress)
        } else {
            pendingActions.subscribe(item, i18n.tr(strings[35]), ProgressType.HIDDEN)
                .use { progress2 ->
                    if (progress2 != null) {
                        configureItem(item, progress2)
                    }
                }
        }
    }

    suspend fun updateEnterpriseVmOptionsForAllTools() {
        // Any missing piece (config, config path or account) ends the pass silently with no tool
        // changed.
        val config = enterpriseConfigManager.solidConfig.value ?: return
        val enterpriseConfigPath = enterpriseConfigManager.configPath ?: return

        val enterpriseToken = accountManager.enterprise
        // Empty account lists are dropped by mapNotNull, so the first non-empty emission wins. For
        // example, emissions [] then [a, b] pick a; if none arrives within 30 seconds, the pass
        // returns.
        val enterpriseAccount = withTimeoutOrNull(30000L) {
            enterpriseToken.accounts.mapNotNull { it.firstOrNull() }.first()
        } ?: return

        // Grouping by channel and asking the history for the active item gives one entry per
        // channel, even when several builds of a channel are installed.
        locals.localItems.value.groupByTo(mutableMapOf()) { it.channel }
            .map { (localChannel, items) ->
                val activeItem = history.getHistory(localChannel).getActiveItem(items)
                return@map activeItem
            }
            .filter { localApplication ->
                if (localApplication.feedItem.intelliJPlatform == null) return@filter false
                if (localApplication.isDetected) return@filter false
                return@filter true
            }
            .forEach { localApplication ->
                pendingActions.subscribe(
                    localApplication,
                    i18n.tr(strings[48]),
                    ProgressType.HIDDEN
                ).use { progressOfItem ->
                    if (progressOfItem != null) {
                        enableEnterprise(
                            localApplication,
                            progressOfItem,
                            config,
                            enterpriseConfigPath
                        ) {
                            // The token is fetched lazily by this lambda: once in
                            // applyEnterpriseIntelliJSettings and again for each plugin download.
                            UpdateVmOptionsTokenLookup(enterpriseToken, enterpriseAccount)()
                        }
                    }
                }
            }
    }

    private suspend fun configureItem(
        item: LocalFeedItem,
        progress: ActionProgress
    ) {
        // Detected installs and tools without an IntelliJ platform are never modified, on either
        // the enable or the disable path.
        if (item.isDetected) return
        if (item.feedItem.intelliJPlatform == null) return
        val config = enterpriseConfigManager.solidConfig.value
        val enterpriseConfigPath = enterpriseConfigManager.configPath
        val enterpriseToken = accountManager.enterprise
        // The current account value is read without waiting, unlike the background pass; with no
        // account, the item is neither enabled nor disabled.
        val enterpriseAccount = enterpriseToken.accounts.value.firstOrNull()
        if (config != null && enterpriseConfigPath != null) {
            if (enterpriseAccount == null) return
            enableEnterprise(item, progress, config, enterpriseConfigPath) {
                ConfigureItemTokenLookup(enterpriseToken, enterpriseAccount)()
            }
        } else {
            disableEnterprise(item)
        }
    }

    private suspend fun enableEnterprise(
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        configPath: File,
        enterpriseToken: suspend () -> String
    ) {
        // The properties are written before the settings request, so they stay in place even if
        // the token, request or parsing fails afterwards.
        setPredefinedVmOptions(item, configPath)
        // applyEnterpriseIntelliJSettings takes its HTTP client from coroutineContext, so it runs
        // inside the download session's context.
        withContext(downloadManager.createSession()) {
            applyEnterpriseIntelliJSettings(progress, item, config, enterpriseToken)
        }
    }

    private suspend fun disableEnterprise(item: LocalFeedItem) {
        // Clearing all four stored fields means a later enable treats every server entry as new.
        removePredefinedVmOptions(item)
        channelSettingsManager.updateSettings(item.channel) {
            it.enterpriseVmOptions = null
            it.enterpriseDisabledPluginIds = null
            it.enterpriseNotDisabledPluginIds = null
            it.enterpriseInstalledPlugins = null
        }
    }

    private fun setPredefinedVmOptions(item: LocalFeedItem, configPath: File) {
        IntelliJSettings.editChannelVmOptions(item) {
            setSystemProperty(TBE_TRUST_KEY, configPath.absolutePath)
            // On Linux, a non-blank value of the named environment variable takes priority over
            // the running executable's path.
            val executable = if (OS.isLinux) {
                System.getenv(vmOptionsLambdaStrings[3])?.takeIf { it.isNotBlank() }
                    ?: OS.applicationExecutable.absolutePath
            } else {
                OS.applicationExecutable.absolutePath
            }
            setSystemProperty(TBE_AUTH_KEY, executable)
        }
    }

    suspend fun applyEnterpriseIntelliJSettings(
        progress: ActionProgress,
        item: LocalFeedItem,
        config: TbeMachineConfig,
        enterpriseToken: suspend () -> String
    ) {
        // A failed token lookup returns before any change, leaving VM options, disabled plugins
        // and plugins as they were.
        val token = try {
            enterpriseToken()
        } catch (e: Throwable) {
            Logger.warn(e, strings[69] + item)
            return
        }

        // Any failure building, sending or decoding the request yields null settings; each section
        // below then only logs, and plugin installation receives an empty list.
        val settings = try {
            val request = Request.Builder()
                .post(
                    json.encodeToString(
                        EnterpriseSettingsRequest.serializer(),
                        EnterpriseSettingsRequest(
                            tools = listOf(AppTypeAndBuild(item.applicationType, item.build))
                        )
                    )
                    .toRequestBody(strings[59].toMediaType())
                )
                .url(config.tbeServerUrl + strings[55])
                .header(strings[62], Build.UserAgent)
                .header(strings[67], token)
                .build()
            coroutineContext.httpClient.newCall(request).await().use { response ->
                if (response.isSuccessful) {
                    val payload = response.body?.use { body ->
                        json.decodeFromString(EnterpriseSettingsResponse.serializer(), body.charStream().use { it.readText() })
                    } ?: EnterpriseSettingsResponse(emptyList())
                    // The response may describe several tools; only the entry matching both
                    // application type and build is used, and no match gives null.
                    return@use payload.tools.find { it.appType == item.applicationType && it.build == item.build }
                } else {
                    // On a non-2xx status, the body is read only for the log and the settings
                    // become null.
                    Logger.info(strings[24] + response.code + strings[27] + response.body?.use { body -> body.charStream().use { it.readText() } })
                    null
                }
            }
        } catch (e: Throwable) {
            Logger.warn(e, strings[33])
            null
        }


        // Each section has its own try, so a failure writing VM options does not stop the
        // disabled-plugin or plugin steps. The debug line runs only when the section is absent.
        settings?.vmOptions?.also {
            try {
                updateEnterpriseVmOptions(item, it)
            } catch (e: Throwable) {
                Logger.warn(e, strings[63])
            }
        } ?: Logger.debug(strings[56] + item.feedItem.presentableFullNameAndVersionAndBuild)

        settings?.disabledPlugins?.also {
            try {
                updateEnterpriseDisabledPlugins(item, it)
            } catch (e: Throwable) {
                Logger.warn(e, strings[28])
            }
        } ?: Logger.debug(strings[17] + item.feedItem.presentableFullNameAndVersionAndBuild)

        updateEnterprisePlugins(
            settings?.enabledPlugins?.autoInstalledPlugins.orEmpty(),
            item,
            progress,
            config,
            enterpriseToken
        )
    }

    private suspend fun updateEnterprisePlugins(
        requiredPlugins: List<EnterpriseSettingsResponse.PluginInstallData>,
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        enterpriseToken: suspend () -> String
    ) {
        // Returning before the reset means no progress is shown when nothing is required.
        if (requiredPlugins.isEmpty()) return

        val currentChannelSettings = channelSettingsManager.loadChannelSettings(item)

        val currentlyInstalledPlugins = currentChannelSettings?.enterpriseInstalledPlugins

        val pluginsPath = item.resolvePluginsPath()

        // A plugin is skipped only if it is recorded and its folder exists and is non-empty. A
        // recorded plugin whose folder was deleted is installed again.
        val itemsToInstall = requiredPlugins.filter { required ->
            val actual = currentlyInstalledPlugins?.find { it.pluginId == required.pluginId }
            val alreadyInstalled = actual != null && (pluginsPath / actual.unpackedPluginFolderName).let { it.exists() && it.isEmptyDirectory().not() }
            !alreadyInstalled
        }
        // The total is the number to install, and advance runs only after a success, so failed
        // installs leave the progress short of its total.
        progress.reset(
            ProgressType.NORMAL,
            itemsToInstall.size.toLong(),
            i18n.tr(strings[29]),
            false
        )

        // Each plugin has its own try and hidden child progress, so one failed install is logged
        // and the loop continues.
        itemsToInstall.forEach { plugin ->
            try {
                progressManager.createProgress(
                    item.feedItem.build,
                    ProgressType.HIDDEN
                ).use { installationProgress ->
                    installRequiredPlugin(installationProgress, config, item, enterpriseToken, plugin)
                }
                progress.advance(1L)
            } catch (e: Throwable) {
                Logger.warn(e, strings[45] + plugin + strings[31] + item + strings[57] + e.message)
            }
        }
    }

    suspend fun updateEnterpriseVmOptions(
        item: LocalFeedItem,
        vmOptions: EnterpriseSettingsResponse.VmOptions,
    ) {
        // This is read before the settings update below, so it holds the enterprise options from
        // the previous run.
        val previouslyInstalledOptions = channelSettingsManager.loadChannelSettings(item)?.enterpriseVmOptions.orEmpty()

        channelSettingsManager.updateSettings(item.channel, UpdateEnterpriseVmOptionsLambda(vmOptions))

        val currentVmOptions = VmOptionsEditor.readVmOptions(item.vmOptionsPath).getOptions()
        val defaultVmOptions = item.feedItem.intelliJPlatform?.vmOptionsContent?.lines().orEmpty()

        // Options the user added on top of the previous enterprise and default ones
        val vmOptionsToRemove = currentVmOptions.filter {
            it !in previouslyInstalledOptions && it !in defaultVmOptions
        }
        // Example: previous [-Xmx2g], default [-Xms128m, -Xmx750m], file [-Xms128m, -Xmx2g,
        // -Dfoo]. Then vmOptionsToRemove is [-Dfoo] and vmOptionsToAdd is [-Xmx750m]. The first
        // part becomes [-Xms128m], the server options minus -Xmx750m come second, and -Dfoo comes
        // last.
        val vmOptionsToAdd = (previouslyInstalledOptions + defaultVmOptions).distinct().filter { it !in currentVmOptions }

        val vmOptionsPath = item.vmOptionsPath

        val parts = listOf(
            defaultVmOptions.filter { it !in vmOptionsToAdd },
            vmOptions.vmOptionsToAdd.filter { it !in vmOptionsToAdd },
            vmOptionsToRemove
        )
        // The parts go in this order: defaults, then server options, then entries the user added.
        IntelliJSettings.writeVmOptionsInOrder(vmOptionsPath, *parts.toTypedArray())

        // Runs after the file is written, so it sees the new options.
        IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }

    suspend fun updateEnterpriseDisabledPlugins(
        item: LocalFeedItem,
        opts: EnterpriseSettingsResponse.DisabledPluginOptions
    ) {
        // Without a config directory, neither the file nor the stored disabled state changes.
        val configDir = item.configPath ?: return
        val disabledPluginsFile = (configDir / strings[39])

        val previouslyDisabled = channelSettingsManager.loadChannelSettings(item)?.enterpriseDisabledPluginIds?.toSet().orEmpty()
        val mustBeDisabled = opts.disabledPluginIds.toSet()
        val previouslyNotDisabled = channelSettingsManager.loadChannelSettings(item)?.enterpriseNotDisabledPluginIds?.toSet().orEmpty()
        val mustNotBeDisabled = opts.notDisabledPluginIds

        // A missing or unreadable file counts as empty; lines are trimmed and blank ones dropped.
        val currentlyDisabledAccordingToFile = runCatching { disabledPluginsFile.readLines().map { it.trim() }.filter { it.isNotBlank() } }.getOrElse { emptyList() }

        // The stored state is replaced here, but the previous sets were captured above, so the
        // comparison below still uses the old state.
        writeEnterpriseDisabledPluginsState(item, opts)

        // Plugins that are no longer disabled by the enterprise settings
        val currentResolvedDisabled = ((mustNotBeDisabled.filter { it !in previouslyNotDisabled }) +
            previouslyDisabled.filter { it !in mustBeDisabled }).toSet()

        // Example: previously disabled {a, b}, must be {b, c}, previously not-disabled {}, must
        // not be [d], file [a, b, d, x]. Released plugins are {d, a}, both present in the file, so
        // both are dropped. toAdd is [c], and the file becomes [b, x, c].
        val resolvedToDisable = currentResolvedDisabled
            .filter { it in currentlyDisabledAccordingToFile }
            .toSet()

        val toAdd = mustBeDisabled
            .filter { it !in previouslyDisabled }
            .filter { it !in resolvedToDisable && it !in currentlyDisabledAccordingToFile }

        // When nothing changes, the file is left as is and is not created.
        if (toAdd.isEmpty() && resolvedToDisable.isEmpty()) return

        val newAlreadyDisabled = currentlyDisabledAccordingToFile.filter {
            it !in resolvedToDisable
        } + toAdd

        try {
            disabledPluginsFile.parentFile.mkdirs()
        } catch (_: Throwable) {
            // ignore, will throw an exception later anyway
        }

        // Rewrites the whole file, one id per line with no trailing newline.
        disabledPluginsFile.writeText(newAlreadyDisabled.joinToString(separator = "\n"))
    }

    suspend fun writeEnterpriseDisabledPluginsState(
        item: LocalFeedItem,
        opts: EnterpriseSettingsResponse.DisabledPluginOptions
    ) {
        channelSettingsManager.updateSettings(item.channel) {
            // Sorting keeps the stored lists in a stable order whatever order the server used.
            it.enterpriseDisabledPluginIds = opts.disabledPluginIds.sorted().toMutableList()
            it.enterpriseNotDisabledPluginIds = opts.notDisabledPluginIds.sorted().toMutableList()
        }
    }

    private fun removePredefinedVmOptions(item: LocalFeedItem) {
        // Removes only the two properties that setPredefinedVmOptions adds; other options stay.
        IntelliJSettings.editChannelVmOptions(item, true) {
            removeSystemProperty(TBE_TRUST_KEY)
            removeSystemProperty(TBE_AUTH_KEY)
        }
    }

    /**
     * Throws IllegalStateException for a tool without an IntelliJ platform or a blank result. In
     * updateEnterprisePlugins it is called outside the per-plugin try, so that exception leaves
     * applyEnterpriseIntelliJSettings.
     */
    private fun LocalFeedItem.resolvePluginsPath(): File {
        val intelliJPlatform = checkNotNull(feedItem.intelliJPlatform) {
            strings[12] + this
        }

        // A non-blank plugins-path property in the channel VM options overrides the platform's
        // default directory.
        val vmOptions = IntelliJSettings.getChannelVmOptions(this)

        val pluginsPath = vmOptions.getSystemProperty(strings[15])?.takeIf { it.isNotBlank() }?.let {
            File(it)
        } ?: intelliJPlatform.defaultPluginsDirectory
        check(pluginsPath.path.isNotBlank()) {
            strings[10] + this
        }
        return pluginsPath
    }

    private suspend fun installRequiredPlugin(
        progress: ActionProgress,
        config: TbeMachineConfig,
        item: LocalFeedItem,
        enterpriseToken: suspend () -> String,
        plugin: EnterpriseSettingsResponse.PluginInstallData
    ) {
        val intelliJPlatform = item.feedItem.intelliJPlatform ?: return
        val enterpriseSettings = channelSettingsManager.loadChannelSettings(item)
        // The old record is read before downloading so its folder can be removed once the new one
        // is in place.
        val enterprisePlugin = enterpriseSettings?.enterpriseInstalledPlugins?.find { it.pluginId == plugin.pluginId }

        val pluginsPath = item.resolvePluginsPath()

        progress.update(i18n.tr(strings[8]))

        val basePath = config.tbeServerUrl
        // An unparsable server URL ends the install with only a warning.
        val baseUrl = basePath.toHttpUrlOrNull() ?: run {
            Logger.warn(strings[64] + config.tbeServerUrl)
            return
        }
        // The plugin URL is resolved against the server URL, and null means it could not be. The
        // fourth query parameter joins product code and build, so product code X with build Y
        // gives XY.
        val url = baseUrl.newBuilder(plugin.url)?.run {
            addEnterpriseSettingsRequest()
                .addQueryParameter(strings[34], intelliJPlatform.productCode)
                .addQueryParameter(strings[47], "${intelliJPlatform.productCode}${item.feedItem.build}")
                .addQueryParameter(strings[4], item.applicationType)
                .addQueryParameter(strings[51], item.feedItem.build)
                .build()
        } ?: run {
            Logger.warn(strings[37] + plugin)
            return
        }

        Logger.debug(strings[43] + plugin + strings[1] + url)

        // One random UUID names both the download file and the extraction folder, so separate
        // installs do not share paths.
        val uuid = UUID.randomUUID()
        val file = downloadManager.downloadDirectory / ("$uuid" + strings[52])
        val tempTarget = downloadManager.downloadDirectory / ("$uuid" + strings[53])

        val token = try {
            enterpriseToken()
        } catch (e: Throwable) {
            Logger.warn(e, strings[42] + plugin.pluginId + strings[26] + e.message)
            return
        }
        val res = downloadManager.fileDownloader.getFile(url.toString(), file, -1L, progress, token)
        if (res is DownloadResult.Downloaded) {
            Logger.info(strings[58] + plugin.pluginId + strings[54])
        }
        if (res == DownloadResult.Cancelled) {
            Logger.warn(strings[0] + plugin.pluginId + strings[2])
        }
        if (res is DownloadResult.Failed) {
            Logger.error(strings[0] + plugin.pluginId + strings[36] + res.error)
        }
        if (res is DownloadResult.NotConnected) {
            Logger.error(strings[0] + plugin.pluginId + strings[49] + res.error)
        }
        if (res == DownloadResult.NotModified) {
            Logger.info(strings[0] + plugin.pluginId + strings[65])
        }

        // Every result other than Downloaded deletes the download file and stops after the log
        // lines above.
        if (res !is DownloadResult.Downloaded) {
            FileUtil.delete(file)
            return
        }

        try {
            ApplicationPackageExtractor.extractZip(file, tempTarget)
        } catch (e: Throwable) {
            Logger.warn(strings[9] + plugin + strings[19] + tempTarget)
            return
        }

        val extractedFiles = tempTarget.listFiles()?.toList().orEmpty()
        // The archive must hold exactly one top-level directory. A folder plus a loose file gives
        // two entries, singleOrNull returns null, and the install stops.
        val singleUnzippedPlugin = extractedFiles.singleOrNull()

        if (singleUnzippedPlugin == null || singleUnzippedPlugin.isDirectory.not()) {
            Logger.warn(strings[41] + extractedFiles)
            return
        }

        val pluginFolderName = singleUnzippedPlugin.name

        val targetFolder = pluginsPath / pluginFolderName
        // The new target and the previously recorded folder are both deleted before the move.
        // Renaming is tried first, with a copy when renaming fails. Any exception stops the
        // install before it is recorded.
        try {
            FileUtil.delete(targetFolder)
            if (enterprisePlugin != null) {
                FileUtil.delete(pluginsPath / enterprisePlugin.unpackedPluginFolderName)
            }
            FileUtil.mkdirs(targetFolder.parentFile)
            if (singleUnzippedPlugin.renameTo(targetFolder).not()) {
                FileUtil.copy(singleUnzippedPlugin, targetFolder)
            }
        } catch (e: Throwable) {
            Logger.warn(e, strings[20] + pluginsPath + strings[5] + targetFolder + strings[26] + e.message)
            return
        }
        Logger.info(strings[30] + pluginsPath.absolutePath)

        // The record is updated only after a successful move, which lets updateEnterprisePlugins
        // skip this plugin next time.
        channelSettingsManager.updateSettings(item.channel, InstallRequiredPluginLambda(plugin, singleUnzippedPlugin))
    }

    companion object {
        /**
         * Both functions return null unconditionally.
         */
        @JvmStatic
        fun leaveOverride(): String? = null

        @JvmStatic
        fun flowToken(): String? = null
    }
}
