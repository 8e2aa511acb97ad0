/*
 * Implements the macOS side of the OS integration manager: installing into a target folder,
 * turning a startup launch file on or off, and opening files, URLs, logs and settings by launching
 * external processes. Paths, arguments and log messages come from a companion string table that is
 * built once and read by index. The install flow checks that the target is writable, runs a series
 * of external commands, starts a launcher, then starts a binary under the target with arguments
 * that report the outcome and this process's id.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import org.tinylog.kotlin.Logger
import java.io.File

class OSIntegrationManagerMac(commandLine: CommandLine, logFile: File)
    : OSIntegrationManagerImpl(commandLine, logFile) {

    override fun install(installTarget: String) {
        val home = File(installTarget)
        val appDir = StandardPaths.applicationDir

        // Records whether a probe file could be written into the target; it decides whether the
        // external commands run and which status argument the started process receives.
        var worked = true
        val persistTestFile = home / stringTable[49]
        try {
            persistTestFile.writeText(stringTable[53])
        } catch (t: Throwable) {
            Logger.error(stringTable[24] + persistTestFile)
            worked = false
        }
        // The probe file is deleted whether or not the write succeeded, so only the flag outlives
        // the check.
        persistTestFile.delete()
        Logger.debug(stringTable[16] + appDir + stringTable[6] + installTarget)
        if (worked) {
            try {
                Logger.info(stringTable[65] + installTarget)
                // Each command runs to completion before the next one starts; failures in the
                // first two are logged and passed to errorResult, while a failure in the third
                // only logs a warning.
                Processes.executeProcessAndWait(
                        File(stringTable[31]),
                        listOf(stringTable[63], installTarget)
                )
            } catch (t: Throwable) {
                Logger.error(stringTable[11] + installTarget + " " + t.message)
                errorResult("")
            }
            try {
                Logger.info(stringTable[34] + appDir.absolutePath + stringTable[37] + installTarget)
                Processes.executeProcessAndWait(
                        File(stringTable[67]),
                        listOf(
                                stringTable[13],
                                appDir.absolutePath,
                                installTarget
                        )
                )
            } catch (t: Throwable) {
                Logger.error(stringTable[43] + appDir + stringTable[37] + installTarget + t.message)
                errorResult("")
            }
            try {
                Processes.executeProcessAndWait(
                        File(stringTable[3]),
                        listOf(stringTable[18], stringTable[54], installTarget)
                )
            } catch (t: Throwable) {
                Logger.warn(stringTable[55] + installTarget + stringTable[7] + t.message)
            }

            // Removing this file from the target is best-effort, and any error is logged only at
            // debug level.
            try {
                val scriptPath = File(installTarget) / stringTable[57]
                if (scriptPath.exists()) {
                    scriptPath.delete()
                }
            } catch (t: Throwable) {
                Logger.debug(t)
            }
        }

        try {
            // When the executable lookup returns null, a fixed path is used instead; the launch
            // does not wait, and its errors are only logged.
            var exe = StandardPaths.findExecutable(stringTable[51])
            if (exe == null) {
                exe = File(stringTable[4])
            }
            Processes.forkProcessNoWait(
                    exe,
                    listOf<String>(installTarget)
            )
        } catch (t: Throwable) {
            Logger.error(stringTable[41] + t.message)
        }

        // The first argument is one of two table entries chosen by worked; it is followed by
        // another entry and the current process id.
        val args = mutableListOf<String>(
                when {
                    worked -> stringTable[15]
                    else -> stringTable[26]
                },
                stringTable[64],
                OS.PID.toString()
        )
        // Extra arguments are appended only when the command line asked for minimize or debug.
        if (commandLine.isMinimize) {
            args.add(stringTable[59])
        }
        if (commandLine.isDebug) {
            args.add(stringTable[23])
        }
        try {
            Processes.forkProcessNoWait(
                    home / stringTable[10] / stringTable[44] / stringTable[22],
                    args
            )
        } catch (t: Throwable) {
            Logger.error(stringTable[19])
            errorResult("")
        }
        // A failed write check is reported last, after the new process has already been started,
        // and the message includes the target path.
        if (!worked) {
            errorResult(stringTable[62] + installTarget)
        }
    }

    override fun uninstall() {
        ensureAutorun(false)
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        // Snapshot builds and debug runs skip integration here, but ensureAutorun skips only
        // snapshot builds, so uninstall still removes the file during debug runs.
        if (Build.isSNAPSHOT || commandLine.isDebug) {
            return
        }

        ensureAutorun(runOnStartup)
    }

    override fun ensureAutorun(enabled: Boolean) {
        if (Build.isSNAPSHOT) {
            return
        }

        val plistDir = StandardPaths.home / stringTable[50] / stringTable[45]
        val plistFile = plistDir / stringTable[14]

        // Disabling just deletes the file; File.delete returns false instead of throwing when the
        // file is absent, and that result is ignored.
        if (!enabled) {
            Logger.info(stringTable[8] + plistFile)
            plistFile.delete()
            return
        }

        plistDir.mkdirs()
        Logger.info(stringTable[40] + plistFile)
        val applicationFile = StandardPaths.applicationFile
        val stdoutFile = logsDirectory / stringTable[47]
        val stderrFile = logsDirectory / stringTable[1]
        // Splices the application path and two files under logsDirectory between fixed table
        // entries, overwriting the file on every call.
        plistFile.writeText(
                stringTable[25] + applicationFile + stringTable[35] + stdoutFile + stringTable[42] + stderrFile + stringTable[27]
        )
    }

    override fun openFile(filename: String) {
        runOsaScript(stringTable[38] + filename + "")
    }

    override fun editFile(filename: String) {
        OSIntegrationManagerImpl.tryRunSystemExecutable(stringTable[66], stringTable[36], filename)
    }

    override fun openUrl(url: String) {
        // Falls back to the base implementation only when the system executable reports failure.
        if (OSIntegrationManagerImpl.tryRunSystemExecutable(stringTable[33], url)) return

        Logger.info(stringTable[20] + url + stringTable[39])
        super.openUrl(url)
    }

    override fun getFileManagerName(): String {
        return stringTable[52]
    }

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager
    ): OSLinks {
        val activationDir = StandardPaths.home / stringTable[2] / stringTable[61]
        return OSLinksMacApp(activationDir, channelSettings, settingsManager)
    }

    override fun openSystemProxySettings() {
        runOsaScript(stringTable[58])
    }

    override fun openEventLog(eventLogPath: String) {
        val args = listOf(stringTable[21], eventLogPath)
        try {
            // The !! turns a failed lookup into an exception inside the try, so a missing
            // executable falls back to openPath like any other launch failure.
            Processes.forkProcessNoWait(
                    StandardPaths.findExecutable(stringTable[66])!!,
                    args
            )
        } catch (t: Throwable) {
            Logger.error(stringTable[70] + eventLogPath + stringTable[0])
            openPath(eventLogPath)
        }
    }

    override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
        // Adds the current configuration directory to the caller's patterns, then maps each pair
        // from getOldPaths to secondElement/subfolder/recentProjectsFilename and returns absolute
        // paths.
        return getOldPaths(
                patterns +
                        (StandardPaths.configLocationFile.absolutePath + File.separator + config.directory)
        ).map { f -> ((f.second / stringTable[17]) / config.recentProjectsFilename).absolutePath }
    }

    private fun runOsaScript(script: String) {
        Processes.forkProcessNoWait(File((stringTable[48])), listOf(stringTable[69], script))
    }

    companion object {
        // Encoded strings are stored as length-prefixed segments: the first source is decoded
        // with key 7 (first segment length 7), the second with key 8 (first segment length 2).
        private val stringTable: Array<String> = run {
            // Fills 71 slots, one per decoded segment, across the two sources.
            val table = Array(71) { "" }
            var index = 0
            var source = ""
            var length = source.length
            var segmentLength = 7
            var offset = -1
            var key = 7
            while (true) {
                // The pre-increment steps past the length character; starting from -1, the first
                // segment therefore begins at index 0.
                offset++
                table[index++] = decodeString(key, toCharBuffer(source.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < length) {
                    // The character right after a segment holds the next segment's length.
                    segmentLength = source[offset].code
                    continue
                }
                // Key 8 marks the second source, so the loop stops after at most two sources.
                if (key == 8) {
                    break
                }
                source = ""
                length = source.length
                segmentLength = 2
                offset = -1
                key = 8
            }
            table
        }

        private fun toCharBuffer(x: String): CharArray {
            val chars = x.toCharArray()
            // A one-character segment gets an extra XOR with 60 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 60).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (k in chars.indices) {
                // The mask repeats every 7 positions and is XORed with the key before it is
                // applied; for example, position 8 with key 7 uses 8 % 7 = 1, so 106 xor 7 = 109.
                val mask = when (k % 7) {
                    0 -> 98
                    1 -> 106
                    2 -> 38
                    3 -> 66
                    4 -> 69
                    5 -> 24
                    else -> 60
                }
                chars[k] = (chars[k].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share a single instance.
            return String(chars).intern()
        }
    }
}
