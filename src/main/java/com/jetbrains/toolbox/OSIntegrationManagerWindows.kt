/*
 * Windows integration for the application: installing a copy of the running application directory
 * into a folder under the local app-data location, plus Start menu, autorun, protocol-handler and
 * registry upkeep and shell helpers for files, URLs and proxy settings. install drives
 * installToBinDirectoryWindowsImpl, which copies into a timestamped staging folder, moves the
 * current folder aside, moves the staging folder into place and writes registry values. uninstall
 * and ensureOSIntegration add or remove the same shortcut, autorun and protocol entries. All
 * messages, registry paths and file-name prefixes are read by index from the companion's string
 * table, which is built once when the class is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.FileUtil
import java.io.File
import java.io.FilenameFilter
import java.time.Instant
import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {

    override fun install(installTarget: String) {
        // runProduct is called whether or not the copy succeeded and is told the outcome; only
        // after it returns is a failed install reported through errorResult.
        var installed = false

        try {
            installToBinDirectoryWindowsImpl(getBinDir())
            installed = true
        } catch (e: Throwable) {
            Logger.error(e, "${strings[18]}${e.message}")
        }

        runProduct(getBinDir(), installed)

        if (!installed) {
            errorResult(strings[7])
        }
    }

    /**
     * Computed on each call, so install passes the same path to the copy step and to runProduct as
     * long as the app-data location does not change.
     */
    private fun getBinDir() = StandardPaths.appLocalDataLocationFile / strings[3]

    override fun uninstall() {
        Win32Integration.removeStartMenuShortcut()
        Win32Integration.removeAutoRunEntry()

        Win32Integration.unregisterProtocolHandler(strings[27])
        Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU,
            strings[39])
        Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU,
            strings[15])
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        // Snapshot and debug runs leave the system untouched; ensureAutorun checks only the
        // snapshot flag, so debug runs can still change the autorun entry through it.
        if (Build.isSNAPSHOT || commandLine.isDebug) {
            return
        }

        Win32Integration.ensureStartMenuShortcut()
        Win32Integration.registerProtocolHandler(strings[25], OS.applicationExecutable)

        ensureAutorun(runOnStartup)
    }

    /**
     * Ensures the autorun entry is present or removed.
     * @param enabled true to enable autorun, false otherwise
     */
    override fun ensureAutorun(enabled: Boolean) {
        if (Build.isSNAPSHOT) {
            return
        }
        if (enabled) {
            Win32Integration.ensureAutoRunEntry()
        } else {
            Win32Integration.removeAutoRunEntry()
        }
    }

    override fun openFile(filename: String) {
        // The canonical path resolves relative segments before Explorer is asked to select the
        // file.
        val path = File(filename).canonicalPath
        Win32Integration.openExplorerAndSelect(path)
    }

    override fun openUrl(url: String) {
        // The URL is appended to a fixed prefix and passed as the last argument; a false result
        // from tryRunSystemExecutable logs the URL and falls back to the base class
        // implementation.
        if (tryRunSystemExecutable(strings[12], *arrayOf(strings[38], "${strings[20]}$url"))) {
            return
        }

        Logger.info("${strings[9]}$url${strings[19]}")
        super.openUrl(url)
    }

    override fun getFileManagerName(): String = strings[22]

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager
    ): OSLinks = OSLinksWindows(strings[40], channelSettings)

    override fun openSystemProxySettings() {
        val systemProxySettingsExe = StandardPaths.findExecutable(strings[11])
        // A missing executable is logged as a warning and nothing is started.
        if (systemProxySettingsExe == null) {
            Logger.warn(strings[1])
            return
        }
        Processes.forkProcessNoWait(systemProxySettingsExe, listOf(strings[6]),
            null, null, Processes.RunAsMode.RunAsUser)
    }

    private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
        val binPathStr = bin.absolutePath

        val origAppDir = StandardPaths.applicationDir
        Logger.info("${strings[32]}$origAppDir${strings[2]}$binPathStr")
        // Both sibling folders take the bin path plus a suffix and the current epoch second, so
        // runs in different seconds get different names.
        val newBin = File(binPathStr + strings[35] + Instant.now().epochSecond)
        val oldBin = File(binPathStr + strings[30] + Instant.now().epochSecond)
        try {
            // Sibling entries whose names start with either prefix are deleted first; a failure
            // here is only logged so the install continues.
            val leftovers =
                bin.parentFile.listFiles(FilenameFilter { _: File?, name: String ->
                    name.startsWith(strings[34])
                            || name.startsWith(strings[4])
                }) ?: arrayOf()
            for (leftover in leftovers) {
                removeDirectoryRecursive(leftover)
            }
        } catch (t: Throwable) {
            Logger.warn(t)
        }
        oldBin.mkdirs()
        val messagePrefix = strings[0]
        try {
            copyRecursively(StandardPaths.applicationDir, newBin)
        } catch (e: Throwable) {
            errorResult(messagePrefix + strings[42] + e.message, e)
        }

        if (bin.exists()) {
            var renamed = false
            // The range 0..5 gives six move attempts with a 1 ms pause after each failure, for
            // when the folder is briefly held by another process.
            for (i in 0..5) {
                try {
                    moveFile(bin, oldBin)
                    renamed = true
                    break
                } catch (renameException: Throwable) {
                    Thread.sleep(1)
                }
            }
            if (!renamed) {
                errorResult(strings[14]
                        + bin.absolutePath + strings[17]
                        + oldBin.absolutePath + strings[43])
            }
        }

        try {
            moveFile(newBin, bin)
        } catch (e: Throwable) {
            // If the staged copy cannot be moved into place, the previous folder is moved back
            // before the error is reported.
            moveFile(oldBin, bin)
            errorResult(strings[26] + newBin.absolutePath
                    + strings[17]
                    + bin.absolutePath + strings[41])
        }

        try {
            Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU,
                strings[8], strings[33], Build.version)

            // Size is stored in whole KiB by integer division, e.g. 5,000,000 bytes gives 4882; an
            // unknown size becomes 0 and the value is not written.
            val binDirSize = (FileUtil.directorySize(bin)?.size ?: 0L) / 1024
            if (binDirSize > 0) {
                Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU,
                    strings[23],
                    strings[24],
                    binDirSize.toString())
            }
        } catch (e: Throwable) {
            // Registry writes are best effort: any failure is logged and the install still counts
            // as done.
            Logger.info(e)
        }

        // The old folder is deleted only after the new one is in place and the registry values
        // have been handled.
        removeDirectoryRecursive(oldBin)

        Logger.info("${strings[28]}$bin${strings[10]}")
        return true
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Builds the string table used by this class from its encoded chunks.
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // The table has 46 slots, filled in order as each length-prefixed piece of the encoded
            // data is decoded.
            val table = arrayOfNulls<String>(46)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '\u0012'.code
            var pos = -1
            outer@ while (true) {
                var key = 97
                pos++
                var part = data.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val decoded = decode(key, unmask(part))
                    if (stage == 0) {
                        table[index++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = data[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[index++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = data.length
                        chunk = '\b'.code
                        pos = -1
                    }
                    key = 89
                    pos++
                    part = data.substring(pos, pos + chunk)
                    stage = 0
                }
            }
            return table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a string shorter than two characters has its single character XORed with 8;
            // longer strings pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with the key combined with one of seven masks, picked by
                // its position modulo 7.
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 43
                    2 -> 54
                    3 -> 93
                    4 -> 65
                    5 -> 6
                    else -> 8
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes identical decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
