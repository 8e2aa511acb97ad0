/*
 * Keeps the per-channel vmoptions file and plugins directory of IntelliJ-platform applications in
 * step with installs, updates, removals, refreshes and install steps. The lifecycle hooks call
 * handleVmOptions, which creates the channel file from the first source that exists and then
 * normalises it through ensureCorrectSettings. applyPluginsDirectory then points the plugins
 * property at a directory beside the application. For install steps, processInstallStep and
 * processInstallStepCommand write a temporary vmoptions file whose path goes into the step's
 * environment. The companion holds editing helpers that other code also calls, and the top-level
 * declarations derive the paths of these files.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.WithAdditionalEnvironmentVariables
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.util.sha256base64
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

/**
 * Platform-specific work in handleVmOptions, applyPluginsDirectory, ensureIntelliJFeedProxy and
 * onApplicationRefresh is skipped when the feed item has no intelliJPlatform. The removal helpers
 * delete files regardless.
 */
class IntelliJSettings(
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val intelliJPluginsProxy: IntelliJPluginsProxy
) : ApplicationHandler() {
    override val name: String
        get() = STRINGS[54]

    /**
     * Removes the base image item's channel vmoptions file and channel plugins directory. It then
     * strips proxy options from its vmoptions file, but only if that file is still there.
     */
    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        removeVmOptionsFile(baseImageFeedItem)
        removePluginsDirectory(baseImageFeedItem)
        removeIntelliJFeedProxy(baseImageFeedItem)
    }

    /**
     * Order matters: applyPluginsDirectory reads and rewrites the channel vmoptions file that
     * handleVmOptions has just made sure exists.
     */
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        handleVmOptions(item, null)
        applyPluginsDirectory(item, null, intelliJPluginsProxy)
    }

    /**
     * Passing previous lets both the vmoptions file and the plugins directory be seeded from the
     * old build. Proxy options for the new item are refreshed before the plugins property is set.
     */
    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        handleVmOptions(item, previous)
        ensureIntelliJFeedProxy(item, intelliJPluginsProxy)
        applyPluginsDirectory(item, previous, intelliJPluginsProxy)
    }

    /**
     * The proxy options must be stripped before the file is deleted, because
     * removeIntelliJFeedProxy returns early once the file is gone.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        removePluginsDirectory(item)
        removeIntelliJFeedProxy(item)
        removeVmOptionsFile(item)
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    }

    /**
     * force = true makes ensureCorrectSettings save the file even when none of its checks changed
     * anything.
     */
    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        item.feedItem.intelliJPlatform?.let { ensureCorrectSettings(item, intelliJPluginsProxy, force = true) }
    }

    /**
     * If the step or command already names a vmoptions file in its environment, that file is used
     * as is. Otherwise the channel file, if present, is copied into tempDir under a name built
     * from the build. Its absolute path is added under env_idea_vmoptions_file, and also under
     * intellijOptions' own variable when one is named. The result pairs the updated object with
     * the file to edit.
     */
    private fun <T : WithAdditionalEnvironmentVariables<T>> T.withVmoptionsPath(
        tempDir: File,
        item: LocalFeedItem
    ): Pair<T, File> = when (val vmoptionsFile = additionalEnvironmentVariables[env_idea_vmoptions_file]) {
        null -> {
            val tempVmoptionsFile = tempDir / "${item.build}${STRINGS[46]}"
            with(item.channelVmOptionsPath) { if (exists()) copyTo(tempVmoptionsFile) }
            var withVariables: T = this
            intellijOptions?.vmoptionsEnvironmentVariable?.let {
                withVariables = withVariables + (it to tempVmoptionsFile.absolutePath)
            }
            (withVariables + (env_idea_vmoptions_file to tempVmoptionsFile.absolutePath)) to tempVmoptionsFile
        }

        else -> this to File(vmoptionsFile)
    }


    /**
     * Builds a separate vmoptions file for the step. Each dirsToCopy directory is copied into
     * tempDir, and each dirsToCreate directory is created there, with the matching system property
     * pointing at the new location. Logs are routed to logsDir, feed content is merged, proxy
     * options are added, options with one prefix are removed, and the file is saved. The step
     * carrying its new environment is returned even when intellijOptions is null; in that case no
     * file is written.
     */
    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        val (updatedStep, vmoptionsPath) = step.withVmoptionsPath(tempDir, item)
        step.intellijOptions?.let { intellijOptions ->
            val vmoptions = VmOptionsEditor.readVmOptions(vmoptionsPath)
            // Copying data directories is refused when the property is set and does not start with
            // the channel directory. An unset property gives null, which passes, because only
            // false raises the error.
            if (intellijOptions.dirsToCopy.isNotEmpty()) {
                val channelDirOption = vmoptions.getSystemProperty(STRINGS[66])
                if (channelDirOption?.startsWith(
                        IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(item.channel.channelDirectory)
                    ) == false
                ) errorResult(STRINGS[25])
            }

            intellijOptions.dirsToCopy.forEach { vmoptionName ->
                val sourceDir = resolveIntellijDataDirectory(item, vmoptions, vmoptionName)
                    ?: errorResult("${STRINGS[6]}$vmoptionName${STRINGS[28]}${item.installDir}")
                // A property that points to a missing directory also fails the step.
                if (!sourceDir.exists()) errorResult("${STRINGS[70]}$sourceDir${STRINGS[72]}")

                Logger.debug("${step.id}${STRINGS[53]}$sourceDir${STRINGS[67]}$tempDir")
                // Each copy lands in tempDir under the property's own name. The command started by
                // the step therefore works on copies, not on the channel's data directories.
                val targetDir = tempDir / vmoptionName
                copyRecursively(sourceDir, targetDir)
                vmoptions.setSystemProperty(vmoptionName, IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(targetDir))
            }
            intellijOptions.dirsToCreate.forEach { vmoptionName ->
                val targetDir = tempDir / vmoptionName
                targetDir.mkdirs()
                vmoptions.setSystemProperty(vmoptionName, IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(targetDir))
            }

            // setting logs dir
            vmoptions.setSystemProperty(STRINGS[4], IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(logsDir))

            // taking into account additionalVmoptionsContent from IntellijOptions
            if (intellijOptions.additionalVmoptionsContent.isNotEmpty()) {
                // Applied after the directory properties, so this content can override them. Only
                // the proxy options and the prefix removal below come later.
                vmoptions.applyVmOptions(VmOptionsEditor.fromString(intellijOptions.additionalVmoptionsContent))
            }

            // adding the options of the local plugins proxy
            vmoptions.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)

            // This runs last, so options with this prefix are dropped even if the feed content or
            // the proxy step above added them.
            vmoptions.removeOptionsByPrefix(STRINGS[30])
            vmoptions.save(vmoptionsPath)
        }
        return updatedStep
    }

    /**
     * A command gets its own temp vmoptions file only when it carries non-empty
     * additionalVmoptionsContent. Otherwise it is returned unchanged and no file is written.
     */
    override fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep.Command {
        val additionalVmoptionsContent =
            command.intellijOptions?.additionalVmoptionsContent?.takeIf { it.isNotEmpty() } ?: return command

        val (updatedCommand, vmoptionsPath) = command.withVmoptionsPath(tempDir, item)
        val vmoptions = VmOptionsEditor.readVmOptions(vmoptionsPath)
        vmoptions.applyVmOptions(VmOptionsEditor.fromString(additionalVmoptionsContent))
        vmoptions.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)
        vmoptions.removeOptionsByPrefix(STRINGS[23])
        vmoptions.save(vmoptionsPath)
        return updatedCommand
    }

    /**
     * Runs before InstallStepsRunner deletes logsDir, which is why the step's log is read here.
     * Each line is copied to the application log at debug level with the step id, between two info
     * markers. A missing log file yields only the markers.
     */
    override fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
        val stepLogFile = logsDir / STRINGS[0]
        Logger.info("${stepLogFile.name}${STRINGS[17]}")
        stepLogFile.takeIf { it.exists() }?.readLines()?.forEach { Logger.debug("${step.id}${STRINGS[14]}${it.trim()}") }
        Logger.info("${stepLogFile.name}${STRINGS[68]}")
    }


    /**
     * Only for platform items. On Windows it first renames files in bin back to their original
     * names, and it rewrites the user's vmoptions file once. It then keeps or creates the channel
     * file from the first source found: the existing channel file, the previous item's file,
     * another item's file in the same channel, the user's file, or the feed default. The finally
     * block normalises whatever file resulted, including after each early return.
     */
    fun handleVmOptions(item: LocalFeedItem, previous: LocalFeedItem?) {
        item.feedItem.intelliJPlatform ?: return
        restoreOriginalFilesInBin(item.installDir)

        restoreUserVmOptions(item)

        val channelVmOptionsPath = item.channelVmOptionsPath
        try {
            if (channelVmOptionsPath.exists()) {
                Logger.debug("${STRINGS[47]}$channelVmOptionsPath")
                return
            }

            if (previous != null && previous.channelVmOptionsPath.exists()) {
                makeChannelVmOptionsFromPreviousItem(previous, item)
                return
            }

            // Items are tried in provider order, and the first one with a channel file wins.
            for (channelItem in getOtherChannelItems(item)) {
                if (channelItem.channelVmOptionsPath.exists()) {
                    makeChannelVmOptionsFromPreviousItem(channelItem, item)
                    return
                }
            }

            val userVmOptions = getUserVmOptionsPath(item)
            if (userVmOptions != null) {
                if (File(userVmOptions).exists()) {
                    makeChannelVmOptionsFromUserVmOptions(userVmOptions, item)
                    return
                }
            }

            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        } finally {
            if (channelVmOptionsPath.exists()) {
                ensureCorrectSettings(item, intelliJPluginsProxy)
            }
        }
    }

    /**
     * A blank userVmOptionsFile means there is no user file; environment variables in the value
     * are expanded. With no platform this goes to errorResult, which is why handleVmOptions checks
     * for a platform first.
     */
    private fun getUserVmOptionsPath(item: LocalFeedItem): String? {
        val intelliJPlatform = item.feedItem.intelliJPlatform
            ?: errorResult(STRINGS[64])
        return intelliJPlatform.userVmOptionsFile
            .takeIf { it.isNotEmpty() }
            ?.let { expandEnvironmentVariables(it) }
    }

    /**
     * Same channel but a different install directory, so the item itself is never among the
     * results.
     */
    private fun getOtherChannelItems(item: LocalFeedItem): List<LocalFeedItem> = localFeedItemsProvider.localItems.value
        .filter { (it.channel == item.channel) && !it.isEqualByInstallDir(item) }

    /**
     * Windows only. Files in bin whose names end with a fixed suffix are renamed by dropping their
     * last extension, e.g. a.b.c becomes a.b. A failed move is logged, and the remaining files are
     * still processed.
     */
    private fun restoreOriginalFilesInBin(installDir: String) {
        if (OS.isWindows) {
            val binDir = File(installDir, STRINGS[16])
            val renamedFiles =
                binDir.listFiles { file -> file.isFile && file.name.endsWith(STRINGS[11]) }.orEmpty()
            renamedFiles.forEach { file ->
                val originalFile = File(binDir, file.nameWithoutExtension)
                Logger.warn("${STRINGS[3]}$file${STRINGS[41]}$originalFile")
                try {
                    moveFile(file, originalFile)
                } catch (t: Throwable) {
                    Logger.error(t, "${STRINGS[52]}$file${STRINGS[50]}$originalFile")
                }
            }
        }
    }

    /**
     * Copies the previous item's channel file to this item's path. When the two feeds' default
     * contents differ, it migrates the file with upgradeVmOptions and swaps the previous item's
     * proxy options for this item's. A failed copy or migration falls back to the feed default.
     * The closing read only checks that the result can be read in the system charset.
     */
    fun makeChannelVmOptionsFromPreviousItem(previous_item: LocalFeedItem, item: LocalFeedItem) {
        val currentVmoptionsPath = item.channelVmOptionsPath
        val prevVmoptionsPath = previous_item.channelVmOptionsPath

        // reading contents of the prevVmoptions now, before it's replaced with new one
        // for further logging
        val prevVmoptionsContent = prevVmoptionsPath.readText(OS.systemCharset)

        val currentIntellijPlatform = item.feedItem.intelliJPlatform
        if (currentIntellijPlatform == null) {
            Logger.warn(STRINGS[15])
            return
        }
        val previousIntellijPlatform = previous_item.feedItem.intelliJPlatform
        if (previousIntellijPlatform == null) {
            Logger.warn(STRINGS[26])
            return
        }

        if (!prevVmoptionsPath.exists()) {
            Logger.warn("${STRINGS[49]}$prevVmoptionsPath")
            return
        }

        try {
            // copyTo does not overwrite by default, so an existing target makes it throw.
            // handleVmOptions calls this only when the target file does not exist.
            prevVmoptionsPath.copyTo(currentVmoptionsPath)
            Logger.info("${STRINGS[24]}$prevVmoptionsPath${STRINGS[2]}$currentVmoptionsPath")
        } catch (t: Throwable) {
            Logger.error(
                t,
                "${STRINGS[32]}$prevVmoptionsPath${STRINGS[5]}$currentVmoptionsPath${STRINGS[39]}"
            )
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            return
        }

        val previousVmoptionsContent = previousIntellijPlatform.vmOptionsContent
        val nextVmoptionsContent = currentIntellijPlatform.vmOptionsContent

        if (previousVmoptionsContent == nextVmoptionsContent) {
            // Default VM options are unchanged, nothing to migrate
            return
        }

        Logger.info("${STRINGS[31]}$currentVmoptionsPath")
        Logger.info("${STRINGS[57]}$prevVmoptionsContent${STRINGS[19]}")
        Logger.info("${STRINGS[22]}$previousVmoptionsContent${STRINGS[37]}")
        Logger.info("${STRINGS[27]}$nextVmoptionsContent${STRINGS[37]}")

        try {
            upgradeVmOptions(currentVmoptionsPath, previousVmoptionsContent, nextVmoptionsContent)
            // Proxy options depend on each item's feed, so the previous item's prefixes are
            // removed before this item's options are added.
            removeIntelliJFeedProxy(previous_item, currentVmoptionsPath)
            ensureIntelliJFeedProxy(item, intelliJPluginsProxy, currentVmoptionsPath)
        } catch (t: Throwable) {
            Logger.error(
                t,
                "${STRINGS[59]}$currentVmoptionsPath${STRINGS[13]}$previousVmoptionsContent${STRINGS[44]}$nextVmoptionsContent${STRINGS[45]}${t.message}"
            )
            // writeText overwrites, so a half-migrated file is replaced by the feed default.
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        }

        // Check that the resulting file can be read
        try {
            currentVmoptionsPath.readText(OS.systemCharset)
        } catch (t: Throwable) {
            errorResult("${STRINGS[60]}${STRINGS[73]}${t.message}", t)
        }
    }

    /**
     * The existing channel file is deleted first because copyTo does not overwrite. If the copy
     * fails, the feed default is written instead.
     */
    fun makeChannelVmOptionsFromUserVmOptions(user_vm_options_path: String, item: LocalFeedItem) {
        val currentVmoptionsPath = item.channelVmOptionsPath
        currentVmoptionsPath.delete()

        Logger.info("${STRINGS[36]}$user_vm_options_path${STRINGS[1]}$currentVmoptionsPath")
        try {
            File(user_vm_options_path).copyTo(currentVmoptionsPath)
        } catch (t: Throwable) {
            Logger.error(
                t,
                "${STRINGS[69]}$user_vm_options_path${STRINGS[1]}$currentVmoptionsPath${STRINGS[20]}${t.message}${STRINGS[56]}"
            )
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        }
    }

    /**
     * Runs once per user vmoptions directory: a flag file beside the user file marks the work as
     * done. The flag is written before the edit, so a failed edit is not retried. The edit action
     * is empty, so the file is only read and saved again through VmOptionsEditor.
     */
    fun restoreUserVmOptions(item: LocalFeedItem) {
        val execPath = getUserVmOptionsPath(item) ?: return
        val execFile = File(execPath)
        if (!execFile.exists()) return

        val restoreFlagFile = execFile.parentFile / STRINGS[51]
        if (restoreFlagFile.exists()) {
            Logger.debug("${STRINGS[33]}$restoreFlagFile${STRINGS[63]}")
            return
        }

        try {
            restoreFlagFile.writeText("")
        } catch (t: Throwable) {
            Logger.error(t, "${STRINGS[48]}${t.message}")
        }

        try {
            editVmOptions(execFile) { }
        } catch (t: Throwable) {
            Logger.error(t, "${STRINGS[58]}$execPath${STRINGS[35]}${t.message}")
        }
    }

    /**
     * Only a regular file is deleted; a missing path is ignored.
     */
    fun removeVmOptionsFile(item: LiteLocalFeedItem) = item.channelVmOptionsPath.let {
        if (it.isFile) it.delete()
    }

    /**
     * Deleted recursively; nothing happens when the directory is absent.
     */
    fun removePluginsDirectory(item: LiteLocalFeedItem) = item.pluginsPath.let { pluginsDirectory ->
        if (pluginsDirectory.exists()) pluginsDirectory.deleteRecursively()
    }

    companion object {

        /**
         * Table for the class's own code; STRINGS[n] uses refer to positions in this decoded
         * array, so the order of its entries must stay fixed.
         */
        private val STRINGS: Array<String> = decodeStrings(
            75,
            arrayOf("", ""),
            intArrayOf(8, 2),
            intArrayOf(40, 39),
            0x18,
            intArrayOf(19, 48, 125, 125, 76, 107, 24)
        )

        /**
         * Separate table for the companion's functions, so an index into one table has no meaning
         * in the other.
         */
        private val COMPANION_STRINGS: Array<String> = decodeStrings(
            58,
            arrayOf("", ""),
            intArrayOf(16, 17),
            intArrayOf(87, 121),
            0x59,
            intArrayOf(69, 97, 123, 50, 89, 87, 89)
        )

        // Decodes a string table: each entry is preceded by its length and XOR-masked with the part's key
        private fun decodeStrings(
            count: Int,
            encoded: Array<String>,
            firstLengths: IntArray,
            keys: IntArray,
            singleCharMask: Int,
            mask: IntArray
        ): Array<String> {
            val strings = arrayOfNulls<String>(count)
            var next = 0
            for (part in encoded.indices) {
                val data = encoded[part]
                // The first chunk of each part takes its length from firstLengths. Each later
                // length is read from the single char just before that chunk.
                var length = firstLengths[part]
                var start = 0
                while (true) {
                    val chars = data.substring(start, start + length).toCharArray()
                    // A one-char chunk gets an extra XOR with singleCharMask before the shared
                    // masking.
                    if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
                    for (index in chars.indices) {
                        // Each char is XORed with the part's key combined with a mask that repeats
                        // every 7 positions, so equal chars at different positions map
                        // differently.
                        chars[index] = (chars[index].code xor (keys[part] xor mask[index % 7])).toChar()
                    }
                    // Entries are stored in order across all parts, so indices continue from one
                    // part into the next. count must equal the total number of chunks, or some
                    // entries stay null.
                    strings[next++] = String(chars).intern()
                    start += length
                    if (start >= data.length) break
                    length = data[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): File? {
            val vmoptionsPath = item.vmOptionsPath
            return resolveIntellijDataDirectory(item, VmOptionsEditor.readVmOptions(vmoptionsPath), COMPANION_STRINGS[37])
        }

        private fun resolveIntellijDataDirectory(
            item: LiteLocalFeedItem,
            vmoptions: VmOptionsEditor,
            name: String
        ): File? {
            // A property value is returned whether or not its directory exists, while the platform
            // default is returned only if it exists. processInstallStep checks existence again for
            // that reason.
            return vmoptions.getSystemProperty(name)?.let(::File)
                ?: item.feedItem.intelliJPlatform?.getDefaultDirectory(name)?.takeIf { it.exists() }
        }

        /**
         * Points the plugins system property at a directory beside the application, seeding it
         * from an earlier plugins directory if it does not exist yet, then saves and normalises
         * the channel file. If the first option with a certain prefix points outside the channel
         * directory, the function returns without writing anything, so that location is kept.
         */
        fun applyPluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?, proxy: IntelliJPluginsProxy) {
            item.feedItem.intelliJPlatform ?: return

            val vmoptions = getChannelVmOptions(item)
            val existingOption = vmoptions.getOptionsByPrefix(COMPANION_STRINGS[40]).firstOrNull()
            if (existingOption != null) {
                if (!existingOption.startsWith(
                        IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(item.channel.channelDirectory)
                    )
                ) {
                    Logger.info("${COMPANION_STRINGS[5]}$item${COMPANION_STRINGS[42]}$existingOption")
                    Logger.info(COMPANION_STRINGS[31])
                    return
                }
            }

            val pluginsDir = item.pluginsPath
            if (!pluginsDir.isDirectory) {
                resolveBasePluginsDirectory(item, previous)?.let {
                    // createDirectory fails if the path already exists as a file; copyRecursively
                    // then fills the new directory from the base directory.
                    Files.createDirectory(pluginsDir.toPath())
                    copyRecursively(it, pluginsDir)
                }
            }

            // This covers the case where no base directory was found, leaving an empty plugins
            // directory.
            if (!pluginsDir.isDirectory) {
                pluginsDir.mkdir()
            }
            vmoptions.setSystemProperty(COMPANION_STRINGS[17], IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(pluginsDir))
            vmoptions.save(item.channelVmOptionsPath)

            ensureCorrectSettings(item, proxy)
        }

        /**
         * Candidates in order: the previous item's channel plugins directory, the previous
         * platform's default, then this platform's default. The first that is a directory wins;
         * with none, the result is null.
         */
        private fun resolveBasePluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?): File? {
            val previousPath = previous?.pluginsPath
            val oldDefaultPath = previous?.feedItem?.intelliJPlatform?.defaultPluginsDirectory
            val newDefaultPath = item.feedItem.intelliJPlatform?.defaultPluginsDirectory
            val basePluginsDir = arrayOf(previousPath, oldDefaultPath, newDefaultPath)
                .filterNotNull()
                .firstOrNull { it.isDirectory }
                ?: return null

            Logger.info("${COMPANION_STRINGS[12]}$basePluginsDir")
            return basePluginsDir
        }

        /**
         * The file form migrates the content, saves it, then normalises the file against the new
         * defaults.
         */
        fun upgradeVmOptions(vmoptionsPath: File, previousVmoptionsContent: String, nextVmoptionsContent: String) {
            val initial = vmoptionsPath.readText(OS.systemCharset)
            val updated = upgradeVmOptions(initial, previousVmoptionsContent, nextVmoptionsContent)
            VmOptionsEditor.fromString(updated).save(vmoptionsPath)
            ensureCorrectSettings(vmoptionsPath, nextVmoptionsContent)
        }

        /**
         * Keeps each non-blank line of the current content unless it was a previous default that
         * is not also a new default. It then applies new defaults that were not previous defaults,
         * keeps a custom Xmx, and copies four properties from the current content. Example: with
         * old default -Xmx750m, new default -Xmx2048m and a file holding -Xmx4g, step 1 applies
         * -Xmx2048m. Step 2 then compares 4g with 750m, finds them different and sets 4g again.
         */
        fun upgradeVmOptions(originalContent: String, previousVmoptionsContent: String, nextVmoptionsContent: String): String {
            val current = VmOptionsEditor.fromString(originalContent)
            val previousDefaultOptions = previousVmoptionsContent.lines().map { it.trim() }.filterNot { it.isBlank() }

            val previousDefaults = VmOptionsEditor.fromString(previousVmoptionsContent)
            val nextDefaultOptions = nextVmoptionsContent.lines().map { it.trim() }.filter { it.isNotBlank() }

            // Lines are compared trimmed but kept as written. A previous default that is still a
            // new default stays, since it counts as current.
            val customizedOptions = originalContent.lines().filter {
                it.isNotBlank() && (!previousDefaultOptions.contains(it.trim()) || nextDefaultOptions.contains(it.trim()))
            }.let { VmOptionsEditor.fromList(it) }
            // Only defaults that are new in this version are forced. Defaults unchanged between
            // versions are not reapplied over the user's edits.
            val requiredOptions = nextDefaultOptions.filter { !previousDefaultOptions.contains(it.trim()) }
                .let { VmOptionsEditor.fromList(it) }

            // 1. Apply new default options
            customizedOptions.applyVmOptions(requiredOptions)

            // 2. Apply Xmx
            current.getXmx()?.let {
                // A missing old default Xmx compares as an empty string, so any current Xmx then
                // counts as custom.
                val previousXmx = previousDefaults.getXmx() ?: ""
                if (it != previousXmx) {
                    customizedOptions.setXmx(it)
                }
            }

            // 3. Apply selected system properties
            val requiredSystemProperties = listOf(
                COMPANION_STRINGS[37],
                COMPANION_STRINGS[43],
                COMPANION_STRINGS[17],
                COMPANION_STRINGS[13]
            )
            // These values come from the original content and override whatever the defaults
            // produced, so paths set in the file survive the migration.
            requiredSystemProperties.forEach {
                current.getSystemProperty(it)?.let { value ->
                    customizedOptions.setSystemProperty(it, value)
                }
            }

            return customizedOptions.toString()
        }

        /**
         * Blank lines are dropped, and each later list is applied over the result of the earlier
         * ones. With no lists, only a log line is written and the file is left as it is.
         */
        fun writeVmOptionsInOrder(vmOptionsPath: File, vararg vmoptions: List<String>) {
            if (vmoptions.isEmpty()) {
                Logger.info("${COMPANION_STRINGS[24]}$vmOptionsPath")
                return
            }
            val vmoptionsEditor = vmoptions[0].filterNot { it.isBlank() }.let { VmOptionsEditor.fromList(it) }
            vmoptions.drop(1).forEach { options ->
                vmoptionsEditor.applyVmOptions(VmOptionsEditor.fromList(options.filterNot { it.isBlank() }))
            }
            vmoptionsEditor.save(vmOptionsPath)
        }

        /**
         * Removes every option that starts with any of the listed prefixes, and saves even when
         * nothing matched.
         */
        fun removeIncompatible(vmoptions_path: File, incompatible_options: List<String>) {
            VmOptionsEditor.readVmOptions(vmoptions_path).let { vmoptions ->
                incompatible_options.forEach { vmoptions.removeOptionsByPrefix(it) }
                vmoptions.save(vmoptions_path)
            }
        }

        /**
         * Requires a platform, since !! throws when it is missing. It removes incompatible
         * options, refreshes proxy options, then normalises Xmx and the tracked properties. Each
         * stage reads and saves the file on its own.
         */
        fun ensureCorrectSettings(item: LocalFeedItem, proxy: IntelliJPluginsProxy, force: Boolean = false) {
            val intelliJPlatform = item.feedItem.intelliJPlatform!!
            val vmoptionsPath = item.channelVmOptionsPath
            removeIncompatible(vmoptionsPath, intelliJPlatform.incompatibleOptions)
            ensureIntelliJFeedProxy(item, proxy)
            ensureCorrectSettings(vmoptionsPath, intelliJPlatform.vmOptionsContent, force)
        }

        fun ensureIntelliJFeedProxy(
            item: LocalFeedItem,
            proxy: IntelliJPluginsProxy,
            vmOptionsPath: File = item.channelVmOptionsPath
        ) {
            item.feedItem.intelliJPlatform ?: return
            VmOptionsEditor.readVmOptions(vmOptionsPath).let {
                it.ensureIntelliJFeedProxy(proxy, item)
                it.save(vmOptionsPath)
            }
        }

        /**
         * Does nothing unless the file exists and the item's platform has an authenticated plugins
         * URL.
         */
        fun removeIntelliJFeedProxy(item: LiteLocalFeedItem, vmOptionsPath: File = item.channelVmOptionsPath) {
            if (!vmOptionsPath.isFile) return
            val authenticatedPluginsUrl = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return
            VmOptionsEditor.readVmOptions(vmOptionsPath).let { vmOptionsEditor ->
                authenticatedPluginsUrl.vmOptionsPrefixesToRemove.forEach { prefix ->
                    vmOptionsEditor.removeOptionsByPrefix(prefix)
                }
                vmOptionsEditor.save(vmOptionsPath)
            }
        }

        fun getChannelVmOptions(item: LocalFeedItem): VmOptionsEditor =
            VmOptionsEditor.readVmOptions(item.channelVmOptionsPath)


        /**
         * Read a "channel" vmoptions file (located in Toolbox channel directory),
         * apply an [action] to it, taking into account the [skipIfNoFile] flag,
         * and write it back to the file.
         */
        fun editChannelVmOptions(
            item: LocalFeedItem,
            skipIfNoFile: Boolean = false,
            action: VmOptionsEditor.() -> Unit
        ) {
            val path = item.channelVmOptionsPath
            if (skipIfNoFile && !path.isFile) return
            val vmoptions = VmOptionsEditor.readVmOptions(path)
            action(vmoptions)
            vmoptions.save(path)
        }

        /**
         * Does nothing when the proxy cannot resolve local plugins for the item. The feed's
         * prefixed options are removed before its options are added, with each occurrence of a
         * fixed token replaced by the local plugins URL.
         */
        private fun VmOptionsEditor.ensureIntelliJFeedProxy(proxy: IntelliJPluginsProxy, item: LocalFeedItem) {
            val pluginsProxyInfo = proxy.resolveLocalPlugins(item) ?: return
            pluginsProxyInfo.feedItem.vmOptionsPrefixesToRemove.forEach { removeOptionsByPrefix(it) }
            pluginsProxyInfo.feedItem.vmOptionsToAdd.forEach {
                addOption(it.replace(COMPANION_STRINGS[36], pluginsProxyInfo.localPluginsUrl))
            }
        }

        /**
         * Normalises a vmoptions file against the default content. It saves only when a check
         * changed something or when forceNotify was passed in. A missing file is logged as an
         * error and left alone.
         */
        private fun ensureCorrectSettings(
            vmoptionsPath: File,
            defaultVmoptionsContent: String,
            forceNotify: Boolean = false
        ) {
            if (!vmoptionsPath.exists()) {
                Logger.error("${COMPANION_STRINGS[18]}$vmoptionsPath")
                return
            }
            val defaultVmoptions = VmOptionsEditor.fromString(defaultVmoptionsContent)
            val vmoptions = VmOptionsEditor.readVmOptions(vmoptionsPath)
            // Every correction below sets this flag, and the file is written once at the end.
            var forceNotify = forceNotify

            val defaultXmxString = defaultVmoptions.getXmx()
            val defaultXmxInt = defaultVmoptions.getXmxInMegaBytes()
            // Without a parseable default Xmx the check is skipped, and only a warning is logged.
            if (defaultXmxString == null || defaultXmxInt == null) {
                Logger.warn("${COMPANION_STRINGS[7]}$vmoptionsPath")
            } else {
                // A missing or smaller Xmx is raised to the default, while a larger one is kept.
                // Example: default -Xmx2048m with a file at 1024 gives 1024 < 2048, so the default
                // string is written; a file at 4096 stays unchanged.
                val currentXmxInt = vmoptions.getXmxInMegaBytes()
                if (currentXmxInt == null) {
                    Logger.warn("${COMPANION_STRINGS[47]}$vmoptionsPath${COMPANION_STRINGS[16]}$defaultXmxString")
                    vmoptions.setXmx(defaultXmxString)
                    forceNotify = true
                } else if (currentXmxInt < defaultXmxInt) {
                    Logger.warn("${COMPANION_STRINGS[48]}$currentXmxInt${COMPANION_STRINGS[19]}$defaultXmxInt${COMPANION_STRINGS[10]}$defaultXmxString${COMPANION_STRINGS[26]}$vmoptionsPath")
                    vmoptions.setXmx(defaultXmxString)
                    forceNotify = true
                }
            }

            if (vmoptions.getSystemProperty(COMPANION_STRINGS[14]) != COMPANION_STRINGS[52]) {
                Logger.info("${COMPANION_STRINGS[30]}$vmoptionsPath")
                vmoptions.setSystemProperty(COMPANION_STRINGS[46], COMPANION_STRINGS[3])
                forceNotify = true
            }

            // Directory properties pointing to missing locations inside the temp dir are removed
            val tmpDir = StandardPaths.tempDir.canonicalPath
            for (systemProperty in listOf(
                COMPANION_STRINGS[0],
                COMPANION_STRINGS[27],
                COMPANION_STRINGS[56],
                COMPANION_STRINGS[1]
            )) {
                val dir = vmoptions.getSystemProperty(systemProperty)?.let { File(it) } ?: continue
                // canonicalPath resolves links and relative parts before the prefix check. Only
                // directories that are missing and lie under the temp directory are removed;
                // existing ones stay.
                if (!dir.exists() && dir.canonicalPath.startsWith(tmpDir)) {
                    Logger.debug("$systemProperty${dir.canonicalPath}${COMPANION_STRINGS[4]}")
                    vmoptions.removeSystemProperty(systemProperty)
                    forceNotify = true
                }
            }

            // Property holding a hash derived from the vmoptions file path
            "${COMPANION_STRINGS[49]}$vmoptionsPath${COMPANION_STRINGS[53]}".reversed().sha256base64().let { pathHash ->
                if (pathHash != vmoptions.getSystemProperty(COMPANION_STRINGS[55])) {
                    // The hash input includes the file path, so the property is rewritten whenever
                    // the file's location changes. An unchanged value is not written again.
                    vmoptions.setSystemProperty(
                        COMPANION_STRINGS[39],
                        pathHash
                    )
                    forceNotify = true
                }
            }
            vmoptionsPath.let { path ->
                val pathProperty = "${path.path}${COMPANION_STRINGS[22]}"
                // The value is compared before writing, so an unchanged file is not saved just for
                // this property.
                if (pathProperty != vmoptions.getSystemProperty(COMPANION_STRINGS[50])) {
                    vmoptions.setSystemProperty(COMPANION_STRINGS[32], pathProperty)
                    forceNotify = true
                }
            }

            if (forceNotify) {
                Logger.info("${COMPANION_STRINGS[11]}$vmoptionsPath")
                vmoptions.save(vmoptionsPath)
            }
        }

        /**
         * Overwrites the channel file with the feed's default content in the system charset, then
         * normalises it. A platform is required, since !! throws without one.
         */
        fun makeChannelVmOptionsFromItemDefault(item: LocalFeedItem, proxy: IntelliJPluginsProxy) {
            val intelliJPlatform = item.feedItem.intelliJPlatform!!
            val channelVmOptions = item.channelVmOptionsPath
            val content = intelliJPlatform.vmOptionsContent
            Logger.info("${COMPANION_STRINGS[29]}$channelVmOptions${COMPANION_STRINGS[51]}$content${COMPANION_STRINGS[34]}")
            channelVmOptions.writeText(content, OS.systemCharset)
            ensureCorrectSettings(item, proxy)
        }
    }

}

/**
 * File-level table, separate from the companion's tables; the top-level declarations below index
 * into this one.
 */
private val STRINGS: Array<String> = decodeStrings()

private val ide_no_platform_update_property: String = STRINGS[6]

/**
 * An extra part is added on Windows only. withVmoptionsPath reads this variable and sets it for
 * install steps.
 */
val env_idea_vmoptions_file: String =
    STRINGS[9] + (if (OS.isWindows) STRINGS[16] else "") + STRINGS[8]

/**
 * Saves even when editor changes nothing; restoreUserVmOptions relies on this to rewrite the
 * user's file.
 */
fun editVmOptions(path: File, editor: (VmOptionsEditor) -> Unit) {
    val vmOptionsEditor = VmOptionsEditor.readVmOptions(path)
    editor(vmOptionsEditor)
    vmOptionsEditor.save(path)
}

/**
 * Returns the common data directory shared by the IDE's config and system paths.
 *
 * @param configPath The configuration path of the IDE
 * @param systemPath The system path of the IDE
 * @return String The path to the common data directory, or an empty string if the paths are not well-formed.
 */
fun getCommonDataFolder(configPath: String?, systemPath: String?) : String {
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) {
        return ""
    }

    val normalizedConfigPath = normalizeVmOptionsPath(configPath)
    val normalizedSystemPath = normalizeVmOptionsPath(systemPath)
    val commonPrefix = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)

    // The config path must be the common prefix plus one fixed suffix, and the system path the
    // prefix plus another. Any other shape returns an empty string.
    if (normalizedConfigPath != commonPrefix + STRINGS[1]) {
        return ""
    }

    if (normalizedSystemPath != commonPrefix + STRINGS[7]) {
        return ""
    }

    // Trailing slashes are trimmed before canonicalPath resolves the result against the file
    // system.
    return File(commonPrefix.trimEnd('/')).canonicalPath
}

/**
 * Trims the path and removes every occurrence of a fixed substring before the prefix comparison.
 */
private fun normalizeVmOptionsPath(path: String) =
    path.trim().replace(STRINGS[4], "").replace("", "")

/**
 * The channel file sits beside the application directory, not inside it, and is named after that
 * directory plus a fixed suffix.
 */
val LiteLocalFeedItem.channelVmOptionsPath: File
    get() {
        val applicationDir = applicationDir
        return applicationDir.parentFile.div(applicationDir.name + STRINGS[0])
    }

/**
 * The same file as channelVmOptionsPath.
 */
val LiteLocalFeedItem.vmOptionsPath: File
    get() = channelVmOptionsPath

/**
 * Also a sibling of the application directory, named after it plus a fixed suffix.
 */
val LiteLocalFeedItem.pluginsPath
    get() = this.applicationDir.let { it.parentFile.div(it.name + STRINGS[11]) }

/**
 * Null when neither a vmoptions property nor an existing default directory gives a location.
 */
val LiteLocalFeedItem.configPath
    get() = IntelliJSettings.resolveIntellijConfigDirectory(this)

// Builds the string table from two encoded blocks, each a run of length-prefixed chunks
private fun decodeStrings(): Array<String> {
    // Holds 17 entries, so the chunks of both blocks together must number exactly that.
    val table = arrayOfNulls<String>(17)
    var count = 0
    var block = ""
    var length = block.length
    var chunkLength = 10
    var key = 33
    var offset = -1
    var lastBlock = false
    while (true) {
        // Each pass first skips one position, the length char before a chunk. Starting at -1 makes
        // the first chunk begin at index 0.
        offset++
        table[count++] = decodeChunk(key, chunkChars(block.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            // The char after a chunk gives the next chunk's length.
            chunkLength = block[offset].code
        } else if (!lastBlock) {
            block = ""
            length = block.length
            chunkLength = 4
            key = 51
            offset = -1
            lastBlock = true
        } else {
            break
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * A single-char chunk gets an extra XOR before the shared masking in decodeChunk.
 */
private fun chunkChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x65).toChar()
    }
    return chars
}

/**
 * Each char is XORed with the key combined with a mask that repeats every 7 positions. Interning
 * lets equal entries share one string.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 49
            1 -> 107
            2 -> 3
            3 -> 57
            4 -> 108
            5 -> 18
            else -> 101
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
