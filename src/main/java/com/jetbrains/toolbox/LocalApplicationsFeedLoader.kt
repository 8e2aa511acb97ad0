/*
 * Scans a three-level directory tree under home (remote id, application id, build) and turns each
 * build directory holding a readable feed-item JSON file into a LocalFeedItem bound to its
 * channel. start walks the tree, asks the LocalChannelProvider for each application's channel and
 * hands every build to loadFeedItem. loadFeedItem returns null for any build it rejects, and
 * refreshItem reloads a single build the same way. Log text and one excluded entry name come from
 * a two-segment string table in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {

    fun start(locals: LocalChannelProvider): List<LocalFeedItem> {
        val dir = home / strings[17]
        // listFiles returns null when the path is not a readable directory, so a missing tree
        // gives an empty list instead of an error.
        val files = dir.listFiles() ?: emptyArray()
        Logger.debug(strings[22] + dir + " " + files.joinToString())
        // Only directories are followed at each level, and flatMap merges the builds of every
        // application into one list.
        return files.filter { it.isDirectory }.flatMap { remoteIdDir ->
                val appIdDirs = remoteIdDir.listFiles() ?: emptyArray<File>()
                Logger.debug(strings[19] + remoteIdDir)
                appIdDirs.filter { it.isDirectory }.flatMap { appIdDir ->
                    val buildDirs = appIdDir.listFiles() ?: emptyArray<File>()
                    Logger.debug(strings[16] + buildDirs.joinToString())
                    buildDirs.mapNotNull { file ->
                        try {
                            // An entry whose name matches strings[12] is skipped before the
                            // directory check.
                            if (file.name.toString() == strings[12]) return@mapNotNull null
                            if (!file.isDirectory) {
                                return@mapNotNull null
                            }
                            val remoteId = remoteIdDir.name
                            val applicationId = appIdDir.name
                            val buildDir = file.path
                            val channel = locals.getChannel(appIdDir, remoteId, applicationId, false)
                            loadFeedItem(channel, buildDir)
                        } catch(t: Throwable) {
                            Logger.error(t, strings[20] + file + strings[4] + appIdDir + strings[9] + remoteIdDir)
                            null
                        }
                    }
                }
            }
    }

    /**
     * The result is read again from the build directory on disk, just as in start.
     */
    fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem) = loadFeedItem(channel, buildDir)


    private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
        val feedItemFile = LocalFeedItem.getFeedItemFile(buildDir)
        // Returns null if the path is missing or is a directory instead of a file.
        return if (feedItemFile.exists() && feedItemFile.isFile) {

            // files above 5 MiB are not read
            if (feedItemFile.length() > 5242880L) {
                Logger.debug(strings[0] + feedItemFile.absolutePath)
                return null
            }

            val feedItem = try {
                // Any read or parse failure returns null instead of throwing, so these errors
                // never reach the catch in start.
                jsonx.decodeFromString(RemoteFeedItem.serializer(), feedItemFile.readText())
            } catch(t: Throwable) {
                Logger.debug(strings[8] + feedItemFile.absolutePath)
                return null
            }

            var packagePath = buildDir
            // On macOS, DMG and ZIP packages point packagePath at the app bundle found under the
            // build directory. Other packages and platforms keep the build directory itself.
            if(OS.isMac && (feedItem.`package`.type == ApplicationPackageType.Dmg || feedItem.`package`.type == ApplicationPackageType.Zip )) {
                try {
                    packagePath = getMacAppUnderDirectory(directory = File(buildDir)).absolutePath
                }catch (t: Throwable) {
                    // a missing app bundle only rejects DMG packages
                    if(feedItem.`package`.type == ApplicationPackageType.Dmg) {
                        Logger.debug(strings[10] + feedItem + strings[5] + buildDir)
                        return null
                    }
                }
            }

            val localFeedItem = LocalFeedItem.localApplication(feedItem, buildDir, packagePath, channel)
            // Items that fail validation are kept only when their applicationType equals
            // strings[2].
            if(!localFeedItem.isValid && localFeedItem.applicationType != strings[2]) {
                Logger.debug(strings[11] + feedItemFile.absolutePath)
                return null
            }
            Logger.debug(strings[15] + buildDir + " " + localFeedItem)
            localFeedItem
        }else {
            Logger.debug(strings[7] + buildDir)
            null
        }
    }

    private companion object {
        // Encoded string table in two segments: chunks prefixed by their length, each decoded with a rolling xor mask
        private val strings: Array<String> = run {
            // Both segments fill this one 26-slot array, with count carrying on from the first
            // segment into the second.
            val result = arrayOfNulls<String>(26)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 51
            var offset = -1
            var key = 106
            var lastSegment = false
            while (true) {
                offset++
                result[count++] = decode(key, prepare(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // While the current segment has data left, the character after a chunk gives the
                // next chunk's length.
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // After the first segment runs out, the loop restarts on the second with key 89
                // and a first chunk of 6. The lastSegment flag ends the loop after that segment.
                packed = ""
                length = packed.length
                chunkLength = 6
                offset = -1
                key = 89
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra xor with 0x7e before decoding.
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 61
                    2 -> 36
                    3 -> 52
                    4 -> 5
                    5 -> 106
                    else -> 126
                }
                // Each character is xored with the segment key combined with a mask that cycles
                // through seven values by position.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
