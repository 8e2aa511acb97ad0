/*
 * Keeps a macOS launcher bundle in targetDir for each installed application and reacts to the
 * install, change, refresh and uninstall callbacks of OSLinks. Install and change call
 * createLinkApp, which builds a bundle in a fresh temporary directory with external programs,
 * copies the original icon, patches its plist and moves the result to the helper path. Refresh
 * compares the stored helper path with one computed from the current link name and rebuilds when
 * it moved or is missing. All messages, suffixes and program paths come from the companion tables,
 * filled once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * targetDir is where every helper bundle is placed; settingsManager is read on each callback, so a
 * changed dock-restart setting applies to the next build.
 */
class OSLinksMacApp(private val targetDir: File, channelSettings: ChannelSettingsManagerBase, private val settingsManager: SettingsManager)
    : OSLinks(channelSettings) {

    override val name: String get() = strings[35]
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
    }

    init {
        Logger.debug(strings[36] + targetDir)
        try {
            // The filter's first argument is the parent directory, so any existing targetDir
            // passes that check. A null from listFiles becomes an empty array, and of the matching
            // entries only plain files are removed while directories are kept.
            for (f in targetDir.listFiles { dir, name -> name.endsWith(strings[40]) && (dir.isFile || dir.isDirectory) } ?: arrayOf()) {
                if (f.isFile) {
                    removeFileOrDir(f)
                }
            }
        } catch (ex: Throwable) {
            // Cleanup failures are only logged, so construction still succeeds.
            Logger.error(ex)
        }
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
    }

    /**
     * Removal keeps the helper bundle; only onApplicationUninstalled deletes it.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        removeLinkApp(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        val oldHelperPath = retrieveItemHelperPath(item)
        // The new path follows the current link name, so changing the custom name changes baseName
        // and makes the two paths differ.
        val newHelperPath = getItemHelperPathImpl(item, getItemLinkName(item))

        if (oldHelperPath != newHelperPath) {
            Logger.info(strings[47] + oldHelperPath + strings[22] + newHelperPath)
            removeFileOrDir(File(oldHelperPath))
        }

        // When the paths differ the old one was just removed, so this rebuilds in that case and
        // also when the stored bundle has gone missing.
        if (!File(oldHelperPath).exists() || oldHelperPath != newHelperPath) {
            createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
        }

    }

    override fun getItemLinkName(item: LocalFeedItem): String {
        val name = replaceRestrictedCharsAndTruncate(getCustomName(item))
        val toolbox = item.feedItem
        val presentableName = toolbox.presentableFullName
        // A custom name wins; otherwise channel strings[52] uses the bare presentable name, and
        // any other channel appends the quality, e.g. "Foo" with quality name Beta gives "Foo
        // Beta".
        val linkName = when {
            name.isNotEmpty() -> name
            item.channelId == strings[52] -> presentableName
            else -> "$presentableName ${toolbox.quality.name}"
        }
        return linkName
    }

    /**
     * The helper path is targetDir joined with baseName plus the strings[34] suffix, made
     * absolute.
     */
    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String) = targetDir.div(baseName + strings[34]).absolutePath

    companion object {
        // string tables, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The second unpack starts at the index returned by the first, so both packed strings
            // share one 64-slot table.
            val table = arrayOfNulls<String>(64)
            val count = unpack(table, 0, "", 30) { decode(57, toKeyedChars(it)) }
            unpack(table, count, "", 59) { decode(30, toKeyedChars(it)) }
            table as Array<String>
        }

        @Suppress("UNCHECKED_CAST")
        private val removalStrings: Array<String> = run {
            val table = arrayOfNulls<String>(3)
            unpack(table, 0, "", 4) { decodeRemoval(14, toRemovalChars(it)) }
            table as Array<String>
        }

        // each segment is preceded by a char holding its length, the first length is given
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Int, decoder: (String) -> String): Int {
            // The first segment is firstLength chars long and each later segment is preceded by
            // one char whose code is its length. pos starts at -1 because the loop's pos++ steps
            // over that length char, giving 0 on the first pass. The returned count is the next
            // free slot.
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decoder(packed.substring(pos, pos + length))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
            }
        }

        private fun toKeyedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-char segments get one extra xor with 0x27 before the keyed pass.
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 indices, and each char is xor'd with key xor mask; xor
                // undoes itself, so the same pass both encodes and decodes.
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 110
                    2 -> 43
                    3 -> 102
                    4 -> 87
                    5 -> 65
                    else -> 39
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal table entries share one String instance.
            return String(chars).intern()
        }

        private fun toRemovalChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        private fun decodeRemoval(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 100
                    1 -> 110
                    2 -> 66
                    3 -> 6
                    4 -> 67
                    5 -> 103
                    else -> 112
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Runs the program at removalStrings[2] with removalStrings[1] and the absolute path as
         * arguments, and returns false only when that call throws.
         */
        fun removeFileOrDir(f: File): Boolean {
            try {
                Processes.executeProcessAndWait(
                    File(removalStrings[2]),
                    listOf(removalStrings[1], f.absolutePath)
                )
                return true
            } catch (ex: Throwable) {
                return false
            }
        }

    }

    private fun createLinkApp(item: LocalFeedItem, restartDock: Boolean) {
        val exa = ApplicationManagerImpl.XmlUtilExa()

        // Non-Mac systems return after a debug log, so no bundle is built there.
        if (!OS.isMac) {
            Logger.debug(strings[62])
            return
        }

        // Only Dmg and Zip packages go on to get a launcher bundle.
        if (item.feedItem.`package`.type == ApplicationPackageType.Dmg || item.feedItem.`package`.type == ApplicationPackageType.Zip) {
            // continue to create a shell
        } else {
            Logger.debug(strings[11])
            return
        }

        val installDir = item.installDir
        // Collects directories in installDir whose names end with strings[40]; exactly one is
        // expected as the source bundle.
        val appBundleDirArr = File(installDir).listFiles { dir, name ->
            val packageInfo = name.endsWith(strings[40]) && dir.isDirectory
            packageInfo
        } ?: arrayOf()

        if (appBundleDirArr.size != 1) {
            val error = strings[45] + appBundleDirArr.joinToString(
                separator = strings[56]
            ) + strings[51] + installDir
            Logger.debug(error)
            errorResult(strings[48] + installDir)
        }

        val appBundleDir = appBundleDirArr[0]
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            errorResult(strings[63] + targetDir)
        }

        // This path is the destination of the final move below.
        val helperAppPath = storeItemHelperPath(item)

        Logger.debug(strings[6] + appBundleDir)
        Logger.debug(strings[10] + helperAppPath)

        // Each call assembles the bundle in its own new temporary directory, under the name
        // strings[61].
        val tmp = java.nio.file.Files.createTempDirectory("tmp").toFile()
        val tmpApp = File(tmp.path).div(strings[61])

        // icns and tmpApp are the same File; every later step works on this temporary bundle.
        val icns = tmpApp

        val configuredName = replaceRestrictedCharsAndTruncate(getCustomName(item))
        val newName =  configuredName.ifEmpty { item.feedItem.presentableFullNameAndVersion }

        var ide2appPath = StandardPaths.applicationDir.div(strings[7]).div(strings[0])

        // ide2appPath must be an existing directory because it is passed to the first external
        // step.
        if (!ide2appPath.isDirectory) {
            var dmg2appExe = ide2appPath
            errorResult(strings[57] + dmg2appExe.absolutePath)
        }

        val error = strings[58] + newName + strings[29]

        // Adds the cause's message to the common error prefix for the steps that use it.
        fun error(reason: Throwable) {
            val message = reason.message
            errorResult(error + strings[54] + message, reason)
        }

        try {
            Processes.executeProcessAndWait(
                File(strings[46]),
                listOf(strings[15], ide2appPath.absolutePath, icns.absolutePath)
            )
        } catch (ex: Throwable) {
            error(ex)
        }

        // Unlike the step above, this call has no catch, so its exception goes straight to the
        // caller.
        Processes.executeProcessAndWait(
            File(strings[30]),
            listOf(strings[9], "$icns" + strings[20])
        )

        icns.div(strings[23]).mkdirs()

        // The installed bundle's plist supplies the icon path and the target location used below.
        val oldPlistInfo = PlistHelper.readPlist(appBundleDir)
        val targetIcon = icns.div(strings[41])

        if (targetIcon.exists()) {
            targetIcon.delete()
        }
        val srcIcon = File(oldPlistInfo.iconFilePath)
        // The label lets return@copyIcon skip only the copy; a failed copy is logged and the build
        // goes on.
        run copyIcon@{
            if (!srcIcon.isFile) {
                Logger.error(strings[42] + oldPlistInfo.iconFilePath)
                if (exa == null) {
                    return@copyIcon
                }
            }
            try {
                srcIcon.copyTo(targetIcon, overwrite = true)
            } catch (e: Throwable) {
                Logger.error(strings[28] + oldPlistInfo.iconFilePath + strings[14] + targetIcon)
            }
        }

        var newLinkTitle = item.feedItem.presentableFullNameAndVersion
        val stripTitleRegex = strings[27]
        // Every match of the strings[27] pattern is removed from the title before the strings[25]
        // prefix is added.
        newLinkTitle = newLinkTitle.replace(stripTitleRegex.toRegex(), "")
        val newLinkName = strings[25] + newLinkTitle
        val u = PlistHelper.PListUpdate(newName, newLinkName, item.feedItem.version, File(oldPlistInfo.targetLocation).canonicalPath, strings[24])
        Logger.info(strings[50] + u.targetLocation + strings[4] + u.iconFilePath)
        PlistHelper.patchPlist(icns, u)

        // An old bundle at the helper path is removed first; a failed removal is only logged and
        // the move is still tried.
        if (File(helperAppPath).exists()) {
            if (!removeFileOrDir(File(helperAppPath))) {
                Logger.error(strings[31] + helperAppPath)
            }
        }

        val errorMove = strings[59] + helperAppPath + strings[12] + appBundleDir
        try {
            // Moves the temporary bundle to helperAppPath; a failure is reported through
            // errorResult with its message.
            Processes.executeProcessAndWait(
                File(strings[18]),
                listOf(icns.canonicalPath, helperAppPath)
            )
        } catch (e: Throwable) {
            errorResult(errorMove + strings[54] + e.message, e)
        }

        // The native update always runs because it is the left operand of &&; the dock restart
        // needs both its true result and the setting. A null from findExecutable falls back to the
        // fixed path strings[33], and a failed restart is only logged.
        if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath, item.applicationDir.absolutePath) && restartDock) {
            val channelDirectory = item.channel.channelDirectory
            Logger.info(strings[8] + channelDirectory)
            val killall = StandardPaths.findExecutable(strings[19]) ?: File(strings[33])
            try {
                Processes.executeProcessAndWait(killall, listOf(strings[49]))
            } catch (ex: Throwable) {
                Logger.error(strings[55] + ex.message)
            }
        }

    }

    private fun removeLinkApp(item: LocalFeedItem) {
        val helperAppPath = retrieveItemHelperPath(item)
        val appBundleToRemove = File(helperAppPath)
        Logger.debug(strings[1] + appBundleToRemove)
        // A missing bundle is a no-op; a failed removal is reported through errorResult.
        if (appBundleToRemove.exists()) {
            if (!removeFileOrDir(appBundleToRemove)) {
                errorResult(strings[53] + appBundleToRemove + strings[21])
            }
        }
    }
}
