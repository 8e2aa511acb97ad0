/*
 * Keeps one launcher file per application in a configured shell-links folder, driven by
 * application lifecycle callbacks. Items with an IntelliJ platform get a generated shell script,
 * and items of one particular application type get a link into their own application directory: a
 * symbolic link, or on Windows a small text script. A marker file in the item's channel directory
 * records the path of the last launcher written, so each create or remove first deletes whatever
 * that marker names. One mutex serializes creation and removal. Two string tables are built at
 * class load by XOR over length-prefixed chunks.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class OSShellLaunchers(
    private val mySelfSettings: SettingsManagerImpl,
    private val myNameResolver: OSShellLaunchersScriptNameResolver,
) : ApplicationHandler() {

    override val name: String get() = strings5[12]

    /**
     * Installation, change and refresh all rebuild the launcher. Removal keeps it, and only
     * uninstallation deletes it.
     */
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createShellScript(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
        createShellScript(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // Keep the shell script
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        // Remove the shell script
        removeShellScript(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        // Recreate shell script
        createShellScript(item)
    }

    /**
     * Serializes create and remove so that their read-marker, delete and write-marker steps never
     * interleave for two callers.
     */
    private var myLock = Mutex()

    suspend fun createShellScript(item: LocalFeedItem) {
        myLock.withLock {
            val isIntelliJProduct = item.feedItem.intelliJPlatform != null
            val isToolboxItself = item.feedItem.applicationType == strings5[16]
            if (isIntelliJProduct || isToolboxItself) {
                // Deletes the previously recorded launcher before the new name is computed, so a
                // renamed launcher does not leave the old file behind.
                loadAndRemoveLinkFile(item)
                // A null name means no links folder is set, the resolver gave no name, or the name
                // is not allowed. The marker is then already gone and nothing is written. The
                // return leaves the inline withLock block, and the lock is released.
                val linkFileName = resolveLinkFileName(item) ?: return
                // The marker is written before the launcher, so a later call deletes whatever ends
                // up at this path even if writing the launcher fails.
                resolveMarkerFile(item).apply {
                    parentFile.mkdirs()
                    writeText(linkFileName)
                }
                val linkFile = File(linkFileName)
                linkFile.apply {
                    parentFile.mkdirs()
                }
                if (isToolboxItself) {
                    // The blocking file work runs on the IO dispatcher, and cancelling the
                    // coroutine interrupts that thread.
                    runInterruptible(Dispatchers.IO) {
                        val s = ScriptLinkStrings.strings
                        // The target is built from applicationDir plus fixed path components for
                        // each OS. An unknown OS throws from error() outside the try below, so the
                        // exception propagates out of createShellScript.
                        val targetFile = when {
                            OS.isLinux -> Path.of(item.applicationDir.path, s[4], s[0], s[9], s[14])
                            OS.isMac -> Path.of(item.applicationDir.path, s[6], s[13], s[5], s[2])
                            OS.isWindows -> Path.of(item.applicationDir.path, s[13], s[5], s[16])
                            else -> error(s[15])
                        }
                        // Any Throwable from writing the Windows script or creating the symbolic
                        // link, such as a file already present at the link path, is logged and not
                        // rethrown.
                        try {
                            if (OS.isWindows) {
                                linkFile.writeText("${s[8]}$targetFile${s[7]}".trimMargin(), OS.systemCharset)
                                Logger.info(s[10] + linkFile + s[1] + targetFile)
                            } else {
                                Files.createSymbolicLink(linkFile.toPath(), targetFile)
                                Logger.info(s[3] + linkFile + s[11] + targetFile)
                            }
                        } catch (th: Throwable) {
                            Logger.error(th, s[12])
                        }
                    }
                } else if (isIntelliJProduct) {
                    // If generation fails, the method returns after logging. The marker then
                    // already names linkFile, which has not received the new script.
                    val scriptText = try {
                        OSShellLaunchersGenerator.generateShellScript(item)
                    } catch (th: Throwable) {
                        Logger.error(th, strings5[9])
                        return
                    }
                    linkFile.writeText(scriptText, OS.systemCharset)
                    // On non-Windows systems the script becomes readable and executable by
                    // everyone but writable only by its owner.
                    if (!OS.isWindows) {
                        linkFile.setReadable(true, false)
                        linkFile.setWritable(true, true)
                        linkFile.setExecutable(true, false)
                    }
                    Logger.debug(strings5[1] + linkFile)
                }
            }
        }
    }

    /**
     * Deletes the launcher recorded in the marker, then also the currently resolved name if it
     * differs. This covers a launcher whose marker was missing or pointed elsewhere. When both
     * names match, the file is already gone.
     */
    private suspend fun removeShellScript(item: LocalFeedItem) {
        myLock.withLock {
            val isIntelliJProduct = item.feedItem.intelliJPlatform != null
            val isToolbox = item.feedItem.applicationType == strings5[5]
            if (isIntelliJProduct || isToolbox) {
                val lastScriptName = loadAndRemoveLinkFile(item)
                val oldScriptName = resolveLinkFileName(item)
                if (oldScriptName != null && lastScriptName != oldScriptName) {
                    File(oldScriptName).apply {
                        delete()
                        Logger.debug(strings5[11] + oldScriptName)
                    }
                }
            }
        }
    }

    /**
     * Joins the links folder and the resolver's script name with the platform separator. For
     * example, folder /opt/links and name idea give /opt/links/idea on Unix.
     */
    private fun resolveLinkFileName(item: LocalFeedItem): String? {
        val path = mySelfSettings.getShellLinksFolderOrDefault() ?: return null
        val scriptName = myNameResolver.resolveItemPath(item)
        if (scriptName == null) {
            Logger.debug(strings5[8] + item + strings5[14])
            return null
        }
        if (!isAllowedFilename(scriptName)) {
            Logger.debug(strings5[3] + scriptName + strings5[7])
            return null
        }
        return path + File.separator + scriptName
    }

    /**
     * Reads the marker only when it exists and is shorter than 1024 bytes, then deletes the file
     * it names. A larger marker is deleted without touching any launcher. The marker is deleted in
     * every case, and the path that was read is returned.
     */
    private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {
        var linkFileName = ""
        val file = resolveMarkerFile(item)
        if (file.exists() && file.length() < 1024) {
            linkFileName = file.readText()
            File(linkFileName).apply {
                delete()
                Logger.debug(strings5[4] + linkFileName)
            }
        }
        file.delete()
        return linkFileName
    }

    /**
     * The marker has a fixed name inside the channel directory, so each channel holds one marker.
     */
    fun resolveMarkerFile(item: LocalFeedItem): File =
        File(item.channel.channelDirectory, strings5[15])

    private companion object {
        // Decoded once, when the companion object is initialized.
        val strings5: Array<String> = decodeStrings5()

        // Returns a fresh array that decryptString then overwrites in place.
        fun toKeyChars(ascii: String): CharArray {
            val chars = ascii.toCharArray()

            // Single-character chunks get an extra XOR
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        // XORs each character with the key XOR a constant chosen by position modulo 7. For key
        // 0x33, position 0 uses 0x33 xor 0x77 = 0x44, and position 8 (8 % 7 = 1) uses 0x33 xor
        // 0x39 = 0x0A. Interning returns the canonical String instance.
        fun decryptString(index: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (index xor (when (i % 7) {
                    0 -> 0x77
                    1 -> 0x39
                    2 -> 0x0a
                    3 -> 0x69
                    4 -> 0x32
                    5 -> 0x7f
                    else -> 0x38
                }))).toChar()
            }
            return String(chars).intern()
        }

        fun decodeStrings5(): Array<String> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 4
            var position = -1
            var key = 0x33
            var secondPart = false
            // Each chunk is prefixed by its length; the table is stored in two parts with different keys
            while (true) {
                // Position starts at -1, so the first increment lands on 0. After that, each
                // increment steps past the length character that precedes the next chunk.
                position++
                result[count++] = decryptString(key, toKeyChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                // At the end of the first part, the data, starting chunk length and key switch to
                // the second part's values. The loop ends only when the second part is exhausted.
                if (position < length) {
                    chunkLength = data[position].code
                } else if (secondPart) {
                    break
                } else {
                    data = ""
                    length = data.length
                    chunkLength = 10
                    position = -1
                    key = 0x76
                    secondPart = true
                }
            }
            // The cast relies on all 17 slots having been filled by the loop.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}

/**
 * Supplies the path components, log texts and Windows script template that createShellScript uses,
 * decoded with the same chunk scheme but different constants.
 */
private object ScriptLinkStrings {
    val strings: Array<String> = decodeStrings()

    fun toKeyChars(ascii: String): CharArray {
        val chars = ascii.toCharArray()

        // Single-character chunks get an extra XOR
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3c).toChar()
        }
        return chars
    }

    /**
     * With key 0x6d, position 0 uses 0x6d xor 0x51 = 0x3C. With the second part's key 0x2f, it
     * uses 0x2f xor 0x51 = 0x7E.
     */
    fun decryptString(index: Int, chars: CharArray): String {
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (index xor (when (i % 7) {
                0 -> 0x51
                1 -> 0x0d
                2 -> 0x28
                3 -> 0x13
                4 -> 0x34
                5 -> 0x43
                else -> 0x3c
            }))).toChar()
        }
        return String(chars).intern()
    }

    fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(17)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 3
        var position = -1
        var key = 0x6d
        var secondPart = false
        // Each chunk is prefixed by its length; the table is stored in two parts with different keys
        while (true) {
            position++
            result[count++] = decryptString(key, toKeyChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
            } else if (secondPart) {
                break
            } else {
                data = ""
                length = data.length
                chunkLength = 14
                position = -1
                key = 0x2f
                secondPart = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }
}
