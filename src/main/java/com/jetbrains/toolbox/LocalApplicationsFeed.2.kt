/*
 * Manages where installed applications live on disk. It derives channel and build directories from
 * a root taken from settings, loads and refreshes local feed items through
 * LocalApplicationsFeedLoader, and relocates the whole applications tree when the install
 * directory setting changes. Log and message texts come from a string table built when the file is
 * loaded. The root is held in applicationsDirectory and changes only after a successful
 * relocation, so abortMoveLocalItems can still write the old root back into the settings. The
 * space check, the move, the copy-delete fallback and the cleanup run in that order inside
 * onSettingsChange and moveLocalItems.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

// Encrypted string table, decoded once when the file class is loaded.
private val strings: Array<String> = loadStrings()

/**
 * Fills a 46-slot table in two passes, each with its own key and first chunk length; each chunk is
 * cut from the data, decoded with decryptString and stored in the next slot, and the end of the
 * second pass ends the loop.
 */
private fun loadStrings(): Array<String> {
    val result = arrayOfNulls<String>(46)
    var index = 0
    var data = ""
    var length = "".length
    var chunkLength = 39
    var offset = -1
    var key = 76
    var secondPart = false
    while (true) {
        offset++
        val chunk = data.substring(offset, offset + chunkLength)
        result[index++] = decryptString(key, prepareChars(chunk))
        offset += chunkLength
        if (offset < length) {
            // Each chunk is prefixed by the length of the next one.
            chunkLength = data[offset].code
            continue
        }
        if (secondPart)
            break
        data = ""
        length = "".length
        chunkLength = 4
        offset = -1
        key = 121
        secondPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * A single-character chunk gets one extra XOR before decoding; longer chunks pass through
 * unchanged.
 */
private fun prepareChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        val first = cs[0]
        cs[0] = first.code.xor(54).toChar()
    }
    return cs
}

/**
 * Decodes in place: each character is XORed with the key combined with a mask chosen by its
 * position modulo 7, so the mask pattern repeats every seven characters; the result is interned.
 */
private fun decryptString(i: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (index < length) {
        val c = cs[index]
        val mask = when (index % 7) {
            0 -> 15
            1 -> 30
            2 -> 73
            3 -> 75
            4 -> 62
            5 -> 76
            else -> 54
        }
        cs[index] = c.code.xor(i.xor(mask)).toChar()
        index++
    }
    return String(cs).intern()
}

class LocalApplicationsFeed(
    settingsManager: SettingsManager,
    private val notifications: Notifications
) {
    /**
     * Root install directory; the applications tree sits in a subdirectory of it. It is replaced
     * only at the end of a successful onSettingsChange.
     */
    private var applicationsDirectory: File

    /**
     * Creates the applications subdirectory under the configured root when it does not exist yet.
     */
    init {
        val directory = File(settingsManager.settings.value.getApplicationInstallDirectory())
        Logger.info(strings[24].plus(directory).plus(strings[7]))
        val file = File(directory, strings[44])
        if (!file.exists())
            file.mkdirs()
        applicationsDirectory = directory
    }

    /**
     * Recomputed on each read, so it follows applicationsDirectory after a relocation.
     */
    private val applicationsDir: File
        get() = File(applicationsDirectory, strings[44])

    /**
     * Layout is root, then the applications subdirectory, then applicationType, then channelId,
     * joined with the / operator.
     */
    fun getChannelDir(applicationType: String, channelId: String): File {
        return File(applicationsDirectory, strings[44]) / applicationType / channelId
    }

    /**
     * Adds the item's build as the last level, e.g. type app, channel c1 and build 101.5 give
     * .../app/c1/101.5.
     */
    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        return File(getChannelDir(item.applicationType, channelId), item.build)
    }

    /**
     * A fresh loader is created for each call over the current root; locals must also be a
     * LocalChannelProvider, or the cast throws ClassCastException.
     */
    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> =
        LocalApplicationsFeedLoader(applicationsDirectory).start(locals as LocalChannelProvider)

    fun refreshItem(
        channel: LocalChannel,
        installDir: File,
        item: RemoteFeedItem
    ): LocalFeedItem {
        // Detected channels are reported through errorResult before any refresh is attempted.
        if (channel.isDetected)
            errorResult(strings[29])
        val loader = LocalApplicationsFeedLoader(applicationsDirectory)
        // Passes the canonical install path; a null result from the loader becomes a
        // NullPointerException through !!.
        return loader.refreshItem(channel, installDir.canonicalPath, item)!!
    }

    /**
     * Returns at once if the configured root equals the current one; otherwise it shows modal
     * progress and relocates the applications tree, ending with modalActionFinished on success and
     * on each abort path.
     */
    suspend fun onSettingsChange(
        settingsManager: SettingsManagerImpl,
        locals: LocalApplications
    ) {
        val applicationInstallDirectory = File(settingsManager.settings.value.getApplicationInstallDirectory())
        if (applicationsDirectory == applicationInstallDirectory)
            return
        settingsManager.modalActionProgress.invoke(i18n.tr(strings[18], applicationInstallDirectory))
        val oldApplicationsDir = applicationsDir
        val destinationDir = applicationInstallDirectory / strings[30]
        // usableSpace and freeSpace both return 0 when the path names no partition, for instance a
        // destination not yet created; 0 from both skips the space check below.
        val usableSpace = destinationDir.usableSpace
        val bytes = if (usableSpace > 0L) usableSpace else destinationDir.freeSpace
        // Refuse the move when the target drive cannot hold the current applications.
        if (bytes > 0L) {
            val size1 = getDirectoryInfo(oldApplicationsDir).size
            // Example: 12 GB of applications against 8 GB available logs and shows an error, then
            // restores the old root in the settings.
            if (size1 > bytes) {
                Logger.error(strings[26].plus(humanFileSize(size1))
                    .plus(strings[9])
                    .plus(humanFileSize(bytes)))
                notifications.showErrorMessage(i18n.tr(strings[5],
                    humanFileSize(size1), humanFileSize(bytes)))
                abortMoveLocalItems(settingsManager)
                return
            }
        }
        // With nothing to move, only the empty destination is created and the switch proceeds.
        if (!oldApplicationsDir.exists()) {
            Logger.info(strings[38])
            destinationDir.mkdirs()
        } else {
            try {
                moveLocalItems(oldApplicationsDir, destinationDir)
            } catch (e: Throwable) {
                // Any Throwable from moveLocalItems is logged, with a fallback text when it has no
                // message, shown to the user and undone through abortMoveLocalItems.
                val message = e.message ?: strings[17]
                Logger.error(strings[28].plus(message))
                notifications.showErrorMessage(i18n.tr(strings[0]))
                abortMoveLocalItems(settingsManager)
                return
            }
        }
        // The field changes only here, after the tree is in place, so everything after this line
        // sees the new root.
        applicationsDirectory = applicationInstallDirectory
        locals.updateLocalFeed()
        settingsManager.modalActionFinished.invoke(Unit)
        notifications.showInfoMessage(i18n.tr(strings[6]))
    }

    /**
     * Moves the local applications directory to a new location.
     *
     * Fails if the target already exists. Attempts to move the directory; if that fails,
     * it falls back to a copy-delete strategy. If copying succeeds, it deletes the original directory.
     * If copying fails, it attempts to clean up the partial target directory.
     */
    private fun moveLocalItems(
        oldAppDirectory: File,
        newAppDirectory: File
    ): Boolean {
        Logger.info(strings[33].plus(oldAppDirectory)
            .plus(strings[40])
            .plus(newAppDirectory))
        // An existing target is never merged into; it is reported through errorResult before
        // anything moves.
        if (newAppDirectory.exists()) {
            Logger.error(strings[31])
            errorResult(strings[8])
        }
        try {
            // moveFile is tried first; any Throwable from it switches to copying.
            moveFile(oldAppDirectory, newAppDirectory)
        } catch (moveEx: Throwable) {
            Logger.error(moveEx, strings[20].plus(oldAppDirectory)
                .plus(strings[41])
                .plus(newAppDirectory))
            Logger.info(strings[25])
            try {
                copyRecursively(oldAppDirectory, newAppDirectory)
            } catch (copyEx: Throwable) {
                Logger.error(copyEx, strings[11].plus(oldAppDirectory)
                    .plus(strings[22])
                    .plus(newAppDirectory))
                // A failed copy has its partial target removed; a failure of that cleanup is only
                // logged.
                try {
                    removeDirectoryRecursive(newAppDirectory)
                } catch (deleteEx: Throwable) {
                    Logger.error(deleteEx, strings[43])
                }
                errorResult(strings[27].plus(oldAppDirectory)
                    .plus(strings[22])
                    .plus(newAppDirectory))
            }
            Logger.info(strings[37].plus(newAppDirectory)
                .plus(strings[4])
                .plus(oldAppDirectory))
            // The old tree is deleted after copying; a failure here is only logged, leaving both
            // trees on disk.
            try {
                removeDirectoryRecursive(oldAppDirectory)
            } catch (deleteOld: Throwable) {
                Logger.error(deleteOld, strings[13])
            }
            return true
        }
        // Reached only when moveFile succeeded; both paths return true.
        Logger.info(strings[34].plus(newAppDirectory))
        return true
    }

    // Restores the previous install directory in the settings.
    private suspend fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        // Writes back applicationsDirectory, which still holds the old root because
        // onSettingsChange assigns it only after a successful move.
        settingsManager.settings.update {
            val absolutePath = applicationsDirectory.absolutePath
            it.setApplicationInstallDirectory(absolutePath)
        }
        settingsManager.modalActionFinished.invoke(Unit)
    }
}
