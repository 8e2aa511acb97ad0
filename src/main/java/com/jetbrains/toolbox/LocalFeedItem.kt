/*
 * Pairs a decoded remote feed item with local install state: its channel, install directory,
 * application directory, uninstaller and whether it was detected or installed. The companion
 * factories accept either raw JSON, which is decoded first, or a decoded RemoteFeedItem, and all
 * of them go through the private wrap, which settles the stored paths. Detected items use one path
 * for both directories, while local ones take a separate application path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import java.util.Comparator
import kotlinx.serialization.json.JsonObject

data class LocalFeedItem(
    override val feedItem: RemoteFeedItem,
    val channel: LocalChannel,
    val installDir: String,
    // Raw path behind the File-valued applicationDir
    val applicationDirPath: String,
    val detected: Boolean = false,
    val uninstaller: String? = null,
    val runAsAdministrator: Boolean = false,
    val title: String = ""
) : LiteLocalFeedItem {

    /**
     * A new File is built from the stored path on every access.
     */
    override val applicationDir get() = File(applicationDirPath)

    val applicationType get() = feedItem.applicationType
    val build get() = feedItem.build

    fun getFeedItemFile(installDir: String? = null) = getFeedItemFile(File(installDir ?: this.installDir))
    val channelId get() = channel.channelId
    val isDetected get() = detected
    /**
     * Branch order matters: installed items always qualify, so the OS checks only decide for
     * detected items. On Linux both the install directory and its parent must be writable.
     */
    fun canBeUninstalled(): Boolean {
        return when {
            isInstalled -> true
            OS.isWindows && uninstaller != null -> true
            OS.isMac -> true
            OS.isLinux -> {
                val file = File(installDir)
                file.canWrite() && file.parentFile.canWrite()
            }

            else -> false
        }
    }
    /**
     * Installed and detected are exact opposites, derived from the single detected flag.
     */
    val isInstalled get() = !isDetected
    /**
     * An empty channel id or install directory makes the item invalid whatever the feed item says.
     */
    val isValid get() = channel.channelId != "" && installDir != "" && feedItem.isValid()

    /**
     * Title is not passed, so the copy gets the empty default title.
     */
    fun withRunAsAdministrator(runAsAdministrator: Boolean) =
        LocalFeedItem(feedItem, channel, installDir, applicationDirPath, detected, uninstaller, runAsAdministrator)

    /**
     * Matches on install directory alone, ignoring channel, build and feed item.
     */
    fun isEqualByInstallDir(other: LocalFeedItem): Boolean {
        return installDir == other.installDir
    }

    override fun toString(): String {
        return "${applicationType} ${channelId} ${build} ${installDir}"
    }

    companion object {
        /**
         * Orders by delegating to the version ordering of the wrapped feed items.
         */
        val compareByVersion = Comparator<LocalFeedItem> { a, b ->
            RemoteFeedItem.compareByVersion.compare(a.feedItem, b.feedItem)
        }

        /**
         * The install path doubles as the application directory, and the item is marked detected.
         */
        fun detectedApplication(
            baseItem: JsonObject,
            installPath: String,
            channel: LocalChannel,
            windowsUninstallerFile: String?
        ): LocalFeedItem =
            wrap(baseItem, installPath, installPath, channel, windowsUninstallerFile, isDetected = true)

        fun detectedApplication(
            baseItem: RemoteFeedItem,
            installPath: String,
            channel: LocalChannel,
            windowsUninstallerFile: String?,
            title: String = ""
        ): LocalFeedItem =
            wrap(baseItem, installPath, installPath, channel, windowsUninstallerFile, isDetected = true, title)

        /**
         * Local items keep a separate application path and never carry an uninstaller.
         */
        fun localApplication(
            baseItem: JsonObject,
            installPath: String,
            appPath: String,
            channel: LocalChannel
        ): LocalFeedItem =
            wrap(baseItem, installPath, appPath, channel, windowsUninstallerFile = null, isDetected = false)

        fun localApplication(
            baseItem: RemoteFeedItem,
            installPath: String,
            appPath: String,
            channel: LocalChannel
        ): LocalFeedItem =
            wrap(baseItem, installPath, appPath, channel, windowsUninstallerFile = null, isDetected = false)

        /**
         * The metadata file is always named ".feedItem" directly inside the install directory.
         */
        fun getFeedItemFile(installDir: String) = File(installDir, ".feedItem")
        fun getFeedItemFile(installDir: File) = File(installDir, ".feedItem")

        private fun wrap(
            baseItem: JsonObject,
            installPath: String,
            appPath: String,
            channel: LocalChannel,
            windowsUninstallerFile: String?,
            isDetected: Boolean
        ): LocalFeedItem {
            // Decoding fails with an exception if the JSON does not match the RemoteFeedItem
            // shape.
            val baseItemDecoded = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), baseItem)
            return wrap(baseItemDecoded, installPath, appPath, channel, windowsUninstallerFile, isDetected, "")
        }

        private fun wrap(
            baseItem: RemoteFeedItem,
            installPath: String,
            appPath: String,
            channel: LocalChannel,
            windowsUninstallerFile: String?,
            isDetected: Boolean,
            title: String = ""
        ): LocalFeedItem {
            // Existing paths are stored as File.path, so "/opt/app/" becomes "/opt/app". Paths
            // that do not exist are stored exactly as given.
            val installDir = File(installPath)
            val appPathDir = File(appPath)
            return LocalFeedItem(
                feedItem = baseItem,
                channel = channel,
                installDir = if (installDir.exists()) installDir.path else installPath,
                applicationDirPath = if (appPathDir.exists()) appPathDir.path else appPath,
                detected = isDetected,
                uninstaller = windowsUninstallerFile,
                title = title
            )
        }
    }
}
