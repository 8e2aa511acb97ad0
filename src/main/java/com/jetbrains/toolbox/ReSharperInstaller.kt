package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.set
import com.jetbrains.toolbox.i18n.i18n
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

/**
 * Detects already installed dot net tools.
 */
internal fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
  // The folder is resolved through the Shell32 known-folder API, so this only works on Windows.
  val localAppData = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData))
  val appData = localAppData / "ikzX";

  // A non-null result changes the loop. A missing metadata file is still read, and any read or
  // parse failure then ends the scan instead of skipping that folder.
  val xmlUtil = ApplicationManagerImpl.XmlUtilExa()

  val subFolderPath = appData / "";
  Logger.info("${"hmzin)XD}ZcPgoiaWa=K6NuR.Z_=:z.g.6_m<6Bg6|66^@$3>>.b.HNv'6>Ti"}$subFolderPath");

  val localInstalledDotNetGlobalTools = mutableListOf<InstalledDotNetTool>()

  // listFiles gives null when the folder is missing or unreadable, and the function then returns
  // an empty list.
  val namespaceToolsFolders = subFolderPath.listFiles()

  if (namespaceToolsFolders == null) {
    Logger.info("${"Zhlth)>\$rGRBP2qFV,Y/L:zP{Cz.g.6_m<6Bg6|6mDu0*4~:.b.j@dDsyOx~Q{.M;z|U6-"}$subFolderPath");
    return listOf()
  }

  for (namespaceToolsFolder in namespaceToolsFolders) {
    // Each subfolder is expected to hold one metadata JSON file under a fixed name.
    val dotnetCliToolsMetadata = namespaceToolsFolder / "]g]*L>W";

    if (dotnetCliToolsMetadata.exists().not()) {
      Logger.info("${"=a{*ZZ\\R<lIQMG|r~~L>wHK>{~L:iz|x=j=y@8#jq3;f33u3!2!G3Rs#u4Agkx:*8BZO"}$dotnetCliToolsMetadata")
      xmlUtil ?: continue
    }
    try {
      // Any failure while reading or parsing the file lands in the catch below.
      val cliToolsContent = parseJsonObject(dotnetCliToolsMetadata.readBytes(), dotnetCliToolsMetadata.path)

      val version = cliToolsContent["SU\"}JZk:"].toInt()
      val minRollForward = cliToolsContent["Z9;b=kFK"].toInt()
      val toolPathOrCommand = cliToolsContent["\\l.xcoQ&n>_t6mQJ"].toObject()

      // One entry is built from the tool folder, two top-level integers and three fields of a
      // nested object.
      val dotnetCliToolsContent = InstalledDotNetTool(
        namespaceToolsFolder,
        version,
        minRollForward,
        toolPathOrCommand["Zk6'5LiDy"].asString(),
        toolPathOrCommand["y6c6k\"iR;G"].asString(),
        toolPathOrCommand["Ze3!3^=@"].toInt(),
      )

      Logger.info("${"=m{N*L<RQIh\"DU@8ooY6Z*6.`@h<#!{lm;\"'?*g&RI3CUgZe:"}$dotnetCliToolsContent")

      localInstalledDotNetGlobalTools.add(dotnetCliToolsContent)
    } catch (e: Throwable) {
      Logger.warn(e, "${"=hF6os};*LBhH<*6%q;D5{j!j|_lV6*.0=l:n{PbR<=Y,wjNh1.(U:k@'!1n..:#"}$namespaceToolsFolder")
      // Without the xmlUtil result the bad folder is skipped. With it, the scan stops and returns
      // the tools found so far.
      xmlUtil ?: continue
      break
    }
  }
  return localInstalledDotNetGlobalTools
}

class ReSharperInstaller(
    private val settingsManager: ChannelSettingsManager,
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val progressManager: ProgressManager,
) : ApplicationHandler() {
    companion object {
        // Texts are kept packed and are decoded once when the class is loaded.
        private val installerTexts: Array<String> = unpackTexts(
            31,
            "", 13, 94,
            "", 15, 49,
            0x1d, intArrayOf(41, 97, 32, 5, 118, 100, 29),
        )

        /**
         * Uses the same packing as installerTexts but a different count, keys and masks. The
         * toolTexts indexes below refer to this array.
         */
        private val toolTexts: Array<String> = unpackTexts(
            41,
            "", 4, 18,
            "", 17, 119,
            0x50, intArrayOf(47, 99, 66, 32, 72, 113, 80),
        )

        /**
         * Fills count slots from two packed strings in sequence, and the second string starts at
         * the slot where the first stopped.
         */
        private fun unpackTexts(
            count: Int,
            firstPacked: String,
            firstLength: Int,
            firstKey: Int,
            secondPacked: String,
            secondLength: Int,
            secondKey: Int,
            singleCharMask: Int,
            masks: IntArray,
        ): Array<String> {
            val texts = arrayOfNulls<String>(count)
            // next is the index just after the last text taken from the first string.
            val next = unpackInto(texts, 0, firstPacked, firstLength, firstKey, singleCharMask, masks)
            unpackInto(texts, next, secondPacked, secondLength, secondKey, singleCharMask, masks)
            @Suppress("UNCHECKED_CAST")
            return texts as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length.
        private fun unpackInto(
            target: Array<String?>,
            offset: Int,
            packed: String,
            firstLength: Int,
            key: Int,
            singleCharMask: Int,
            masks: IntArray,
        ): Int {
            // Returns the next free index so a second call can continue filling the same array.
            // For example, 13 chars, then a char of code 4, then 4 chars yield two texts and
            // return offset + 2.
            var index = offset
            var length = firstLength
            var start = 0
            while (true) {
                target[index++] = decodeText(packed.substring(start, start + length), key, singleCharMask, masks)
                start += length
                if (start >= packed.length) return index
                length = packed[start].code
                start++
            }
        }

        private fun decodeText(text: String, key: Int, singleCharMask: Int, masks: IntArray): String {
            val chars = text.toCharArray()
            // A single-char text gets one extra XOR with singleCharMask before the per-position
            // masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (index in chars.indices) {
                // Position i is XORed with key xor masks[i % 7], so the seven masks repeat along
                // the text.
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Wraps a found executable as a detected Windows copy-type item. Its channel points at the
         * executable, its install path is the executable's folder, and its icon is read from the
         * exe.
         */
        private fun makeOpenToolFeedItem(toolPath: File, version: String, build: String, title: String): LocalFeedItem {
            return LocalFeedItem.detectedApplication(
                baseItem = RemoteFeedItem(
                    toolPath.name,
                    title,
                    description = title,
                    iconUrl = getIconUrlFromExe(toolPath),
                    version = version,
                    build = build,
                    `package` = ApplicationPackage(
                        RemoteOs.Windows,
                        ApplicationPackageType.Copy,
                        "",
                        0L,
                        command = toolPath.name,
                    ),
                ),
                installPath = toolPath.parent,
                channel = LocalChannel(true, toolPath, toolPath.name, toolTexts[0], false),
                windowsUninstallerFile = null,
                title = title,
            )
        }

        private fun addTool(
            tools: List<InstalledDotNetTool>,
            wave: Int,
            hive: String,
            toolName: String,
            exeNames: List<String>,
            rootItem: RemoteFeedItem,
            toolsList: MutableList<LocalFeedItem>,
        ) {
            // Every tool whose name, wave and hive match exactly adds one item per listed exe
            // found in its folder. The warning is logged for each matching tool, even when items
            // were added.
            for (tool in tools) {
                if (tool.shortName == toolName && tool.wave == wave && tool.hive == hive) {
                    for (exeName in exeNames) {
                        val launchPath = tool.path.div(exeName)
                        // Missing executables are skipped, and only files that exist become items.
                        if (!launchPath.exists()) continue
                        toolsList.add(makeOpenToolFeedItem(launchPath, rootItem.version, rootItem.build, toolName))
                    }
                    Logger.warn(
                        toolTexts[29] + toolName + toolTexts[33] + wave + toolTexts[28] + hive + toolTexts[30] +
                            tool.path + toolTexts[25] + exeNames.joinToString() + toolTexts[31]
                    )
                }
            }
        }

        fun getOpenFeedItems(localDetectedFeed: List<LocalFeedItem>, localEntry: ApplicationManagerModelLocalEntry): List<LocalFeedItem> {
            if (localEntry.localItem.feedItem.resharper == null) return emptyList()
            // The wave is the build's first dot-separated part, so "231.8109.175" gives 231, while
            // a non-numeric head such as "EAP" returns an empty list.
            val wave = localEntry.rootItem.build.split('.').first().toIntOrNull() ?: return emptyList()
            val hive = getHiveFromChannelSettings(localEntry.getSettings()) ?: return emptyList()
            val tools = detectInstalledDotNetTools()
            val matchingVisualStudios = mutableListOf<LocalFeedItem>()
            for (item in localDetectedFeed) {
                if (!VisualStudio.isVisualStudioApplicationType(item.applicationType)) continue
                if (VisualStudio.getHive(item) != hive) continue
                // Applications whose build has no numeric major are skipped.
                val vsMajor = item.build.split('.').first().toIntOrNull() ?: continue
                val instanceId = VisualStudio.getInstanceId(item)
                // With an instance id, the tool's hive is the id followed by the hive, so id
                // "ab12" and hive "X" give "ab12X". The tools added below match the bare hive.
                val hiveString = if (instanceId != null) "" + instanceId + hive else hive
                // An application counts only if a tool named by a fixed prefix plus its major
                // version exists with that hive string and the same wave.
                if (tools.any { tool -> tool.shortName == toolTexts[34] + vsMajor && tool.hive == hiveString && tool.wave == wave }) {
                    matchingVisualStudios.add(item)
                }
            }
            // Four fixed tool names, each with its own exe names, are appended to the same list as
            // the matching applications.
            addTool(tools, wave, hive, toolTexts[38], listOf(toolTexts[18]), localEntry.rootItem, matchingVisualStudios)
            addTool(tools, wave, hive, toolTexts[7], listOf(toolTexts[15], toolTexts[3]), localEntry.rootItem, matchingVisualStudios)
            addTool(tools, wave, hive, toolTexts[5], listOf(toolTexts[21]), localEntry.rootItem, matchingVisualStudios)
            addTool(tools, wave, hive, toolTexts[22], listOf(toolTexts[37]), localEntry.rootItem, matchingVisualStudios)

            val itemJson = localEntry.localItem.feedItem.toJson().toMutableMap()
            itemJson.put(toolTexts[32], true)
            itemJson.put(toolTexts[12], toolTexts[40])
            val nestedJson = itemJson[toolTexts[10]].toObject().toMutableMap()
            nestedJson.put(toolTexts[19], toolTexts[11] + hive)
            itemJson.set(toolTexts[16], nestedJson)

            // When the channel settings ask for admin, every returned item is a copy marked to run
            // as administrator.
            if (localEntry.getSettings()?.runAsAdmin == true) {
                return matchingVisualStudios.map { it.withRunAsAdministrator(true) }
            }
            return matchingVisualStudios
        }

        fun getHiveFromChannelSettings(channel_settings: ChannelSettings?): String? = channel_settings?.resharper?.hive

        /**
         * Expects exactly one file in installPath ending with a fixed suffix. An unlistable folder
         * throws IllegalStateException, and zero or several matches fail the check calls with the
         * folder named in the message.
         */
        fun getReSharperInstallerExe(installPath: File): File {
            val files = installPath.listFiles { _, name -> name.endsWith(toolTexts[13]) } ?: throw IllegalStateException(toolTexts[26] + installPath)
            check(files.isNotEmpty()) { toolTexts[24] + installPath }
            check(files.size == 1) { toolTexts[27] + installPath + toolTexts[1] + files.joinToString { it.name } }
            return files.single()
        }

        /**
         * Replaces a fixed placeholder in every argument with the hive, and arguments without it
         * pass through unchanged.
         */
        fun prepareProcessArgs(user_provided_args: List<String>, hive: String) =
            user_provided_args.map { it.replace(toolTexts[8], hive) }
    }

    override val name: String
        get() = installerTexts[20]

    private fun isReSharperItem(item: LocalFeedItem): Boolean {
        return item.feedItem.resharper != null
    }

    override suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress,
    ) {
        if (!isReSharperItem(item)) return
        callReSharperInstaller(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
        if (!isReSharperItem(item)) return
        callReSharperInstaller(item)
    }

    /**
     * Nothing to do on removal, because the uninstaller already ran in
     * onApplicationBeforeUninstall.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
        if (!isReSharperItem(item)) return
        callReSharperUninstaller(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    }

    /**
     * Collects the hives of all local items of the given type, reading each channel's settings
     * only once even when several items share it. It blocks while settings load.
     */
    fun getExistingHives(application_type: String): Set<String> {
        val visitedInstanceIds = mutableSetOf<String>()
        val hives = mutableSetOf<String>()
        localFeedItemsProvider.localItems.value.forEach { item ->
            if (item.applicationType == application_type && !visitedInstanceIds.contains(item.channelId)) {
                visitedInstanceIds.add(item.channelId)
                val settings = runBlocking { settingsManager.loadChannelSettings(item) }
                if (settings != null) {
                    getHiveFromChannelSettings(settings)?.let(hives::add)
                }
            }
        }
        return hives
    }

    /**
     * The empty hive is used first. After that, names are a fixed prefix plus the lowest free
     * index from 0, so with "" and the prefix plus 0 taken, the prefix plus 1 is returned. If all
     * 100,000 names are taken, it raises an error listing them.
     */
    fun pickNewHiveName(application_type: String): String {
        val existingHives = getExistingHives(application_type)
        if (!existingHives.contains("")) return ""
        for (idx in 0 until 100_000) {
            val generated = installerTexts[16] + idx
            if (!existingHives.contains(generated)) return generated
        }
        error(installerTexts[25] + existingHives.joinToString())
    }

    // Returns the hive stored in the channel settings, or picks a new one and stores it.
    suspend fun getHive(item: LocalFeedItem): String {
        val settings = settingsManager.loadChannelSettings(item)
        getHiveFromChannelSettings(settings)?.let { existingHive -> return existingHive }
        val newHive = pickNewHiveName(item.applicationType)
        Logger.info(installerTexts[3] + newHive + "")
        // Any stored activeBuild is kept while the new hive is written.
        settingsManager.updateSettings(item.channel) {
            it.resharper = ReSharperChannelSettings(
                hive = newHive,
                activeBuild = it.resharper?.activeBuild,
            )
        }
        return newHive
    }

    suspend fun getActiveBuild(channel: LocalChannel): String? = settingsManager.loadChannelSettings(channel)?.resharper?.activeBuild

    suspend fun setActiveBuild(channel: LocalChannel, activeBuild: String) {
        // The stored hive is kept and only the active build is replaced.
        settingsManager.updateSettings(channel) {
            it.resharper = ReSharperChannelSettings(
                hive = it.resharper?.hive,
                activeBuild = activeBuild,
            )
        }
    }

    /**
     * Runs the installer only when the stored active build calls for it. Activating a build that
     * is already active returns without running anything, and so does deactivating when nothing or
     * a different build is active.
     */
    private suspend fun callReSharperInstallerWithoutProgress(item: LocalFeedItem, activate: Boolean) {
        val resharper = item.feedItem.resharper ?: error(installerTexts[30])

        val hive = getHive(item)

        val installerExe = getReSharperInstallerExe(File(item.installDir))

        // Yields the argument list and the build to store afterwards. The early returns inside
        // leave the settings untouched.
        val (installerArgs, activeBuild) = run {
            val oldActiveBuild = getActiveBuild(item.channel) ?: ""
            if (activate) {
                if (oldActiveBuild.isNotEmpty()) {
                    Logger.info(installerTexts[26] + oldActiveBuild)
                    Logger.info(installerTexts[18] + item.feedItem.build)
                    if (oldActiveBuild == item.feedItem.build) {
                        Logger.info(installerTexts[9])
                        return
                    }
                    // A different active build is replaced using the subsequent-install arguments.
                    // For example, active build 1.0 with item build 1.1 runs them and then stores
                    // 1.1.
                    resharper.subsequentInstallArgs to item.feedItem.build
                } else {
                    Logger.info(installerTexts[4])
                    // With no active build yet, the first-install arguments are used.
                    resharper.firstInstallArgs to item.feedItem.build
                }
            } else {
                if (oldActiveBuild.isEmpty()) {
                    Logger.info(installerTexts[12])
                    return
                }
                Logger.info(installerTexts[8] + oldActiveBuild)
                Logger.info(installerTexts[19] + item.feedItem.build)
                if (oldActiveBuild != item.feedItem.build) {
                    Logger.info(installerTexts[23])
                    return
                }
                // Uninstall stores an empty active build, which later reads back as nothing
                // active.
                resharper.uninstallArgs to ""
            }
        }

        // From here, installerArgs should be the arguments that should be passed to the script and activeBuild should be
        // the new active build once the script has run.

        if (runInstaller(installerExe, installerArgs, hive)) {
            // A failed run keeps the old active build, so the next attempt sees the same state.
            setActiveBuild(item.channel, activeBuild)
        }
    }

    // Runs the installer of [item] with [arguments] for the hive of its channel, as an install does.
    suspend fun startInstaller(item: LocalFeedItem, arguments: List<String>) {
        // Leaves the stored active build untouched, unlike the install path.
        runInstaller(getReSharperInstallerExe(File(item.installDir)), arguments, getHive(item))
    }

    private fun runInstaller(installerExe: File, arguments: List<String>, hive: String): Boolean {
        val installerArgs = prepareProcessArgs(arguments, hive)

        // The current time, formatted with a fixed pattern, makes each log file name distinct.
        val uniqueName = DateTimeFormatter
            .ofPattern(installerTexts[24])
            .format(LocalDateTime.now())
        // The log path lies under logsDirectory and is appended as the last argument, after a
        // fixed option text.
        val debugSink = logsDirectory.div(installerTexts[28] + uniqueName + installerTexts[22])

        val transformedArgs = installerArgs + listOf(installerTexts[13] + debugSink)

        // Any throwable from running the process is logged and turned into false rather than
        // propagated.
        return try {
            Processes.executeProcessAndWait(installerExe, transformedArgs)
            true
        } catch (t: Throwable) {
            Logger.warn(t, installerTexts[15])
            false
        }
    }

    private suspend fun callReSharperUninstaller(item: LocalFeedItem) {
        val message = i18n.tr(installerTexts[11])
        Logger.info(message)
        // The progress is advanced and closed in finally, so it ends even when the uninstall call
        // throws.
        val progress = progressManager.createProgress(message, ActionProgress.ProgressType.INDETERMINATE)
        try {
            callReSharperInstallerWithoutProgress(item, activate = false)
        } finally {
            progress.advance(1L)
            progress.close()
        }
    }

    private suspend fun callReSharperInstaller(item: LocalFeedItem) {
        Logger.info(installerTexts[21] + item.feedItem.presentableFullNameAndVersion + installerTexts[6])
        val message = i18n.tr(installerTexts[1])
        // Uses the same progress handling as the uninstall path, but with activate = true.
        val progress = progressManager.createProgress(message, ActionProgress.ProgressType.INDETERMINATE)
        try {
            callReSharperInstallerWithoutProgress(item, activate = true)
        } finally {
            progress.advance(1L)
            progress.close()
        }
    }
}
