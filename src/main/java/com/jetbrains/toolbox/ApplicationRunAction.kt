/*
 * Launches an installed feed item by picking a launch route from the platform and the package
 * description. start is the single entry point, and the startActivate helpers only build its
 * argument list. On macOS it first tries the bundle route in dmg_execute, then falls back to the
 * package command, then to routes chosen by package type. Every route ends in executeProcess,
 * which either waits for the process or forks it, and asks isRunAsAdministrator for the run mode
 * only when forking. Log and error texts are looked up by index in a string table that the
 * companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Launches a locally installed feed item
 */
class ApplicationRunAction(private val item: LocalFeedItem, private val appSettings: ChannelSettingsManager) {

    /**
     * Start an application with the given arguments and the given environment-
     * This might trigger a call to dmg_execute, if necessary
     */
    fun start(arguments: List<String>, wait: Boolean = false, background :Boolean = false, additionalEnvironment: Map<String, String> = emptyMap()) {
        val feedItem = item.feedItem
        val installDir = item.installDir
        Logger.info("${strings[30]}$feedItem${strings[21]}$installDir${strings[27]}$arguments")
        // On macOS, any Throwable from the bundle route is logged and swallowed, so the launch
        // falls through to the command and type checks below instead of failing.
        if (OS.isMac) {
            try {
                dmg_execute(arguments, wait, background, additionalEnvironment)
                return
            } catch (e: Throwable) {
                Logger.info("${strings[17]}${item.applicationDir}${strings[20]}${e.message}")
            }
        }
        val ap = item.feedItem.`package`
        val command = ap.command
        // A non-empty package command takes precedence over the package type.
        if (command != "") {
            execute_command(command, arguments, wait, additionalEnvironment)
            return
        }
        // On macOS, a Dmg package without a command whose first attempt threw is tried again here,
        // and this time the failure propagates.
        if (ap.type == ApplicationPackageType.Dmg) {
            dmg_execute(arguments, wait, background, additionalEnvironment)
            return
        }
        if (ap.type == ApplicationPackageType.Run || ap.type == ApplicationPackageType.Copy) {
            execute_run(arguments, wait, additionalEnvironment)
            return
        }
        // Unknown package types are logged as JSON before errorResult ends the call.
        Logger.error("${strings[15]}${ap.toJson()}")
        errorResult("${strings[23]}${ap.type}${strings[13]}")
    }

    /**
     * Execute the application without providing any arguments, to make the application show itself
     */
    fun startActivateFrame() {
        // An empty argument list only asks the application to show itself.
        start(emptyList())
    }

    /**
     * Execute the application with the given project as argument, to make the application show that project
     */
    fun startActivateProject(projectPath: String) {
        // A missing project path throws before anything is launched, but the URL variant below
        // passes its value unchecked.
        if (!File(projectPath).exists()) {
            throw Exception("${strings[10]}$projectPath")
        }
        start(listOf(projectPath))
    }

    /**
     * Execute the application with the given URL+protocol as argument
     */
    fun startActivateProtocol(url: String) {
        start(listOf(url))
    }

    //macOS only
    /**
     * Execute the application from a macOS .app bundle, which is either found under the install dir
     * or is the install dir itself
     */
    private fun dmg_execute(arguments: List<String>, wait: Boolean, background :Boolean, additionalEnvironment: Map<String, String>) {
        // errorResult never returns normally, since it is also used where a File value is
        // required.
        if (!OS.isMac) errorResult(strings[26])
        val installDirFile = File(item.installDir)
        if (!installDirFile.exists()) { errorResult("${strings[2]}${installDirFile.canonicalPath}") }

        // The bundle is either searched for under the install dir or must be the install dir
        // itself, identified by its path suffix; anything else is an error.
        val appFile =
            if(item.feedItem.`package`.lookingAppUnderInstallDir) getMacAppUnderDirectory(installDirFile)
            else if (installDirFile.canonicalPath.endsWith(strings[0])) installDirFile
            else errorResult("${strings[7]}${installDirFile.canonicalPath}")

        Logger.debug("${strings[3]}$appFile")
        // The background route runs the executable resolved from the bundle directly. Package
        // arguments are prepended only when the caller passes arguments, so no arguments gives an
        // empty list. A null resolution falls through to the routes below.
        if(background) {
            PlistHelper.resolveExecutablePath(item.applicationDir)?.let {
                executeProcess(command = it, arguments = if (arguments.isNotEmpty()) item.feedItem.`package`.arguments + arguments else emptyList(),
                               wait = wait,
                               additionalEnvironment = additionalEnvironment)
                return
            }
        }
        // applicationDir/command is preferred when it exists, otherwise the bundle's resolved
        // executable; if neither is available, the code falls through to the generic bundle
        // launch.
        if (item.feedItem.`package`.command.isNotEmpty()) {
            val maybePath = item.applicationDir / item.feedItem.`package`.command
            (if (maybePath.exists()) maybePath else PlistHelper.resolveExecutablePath(item.applicationDir))?.let {
                executeProcess(command = it,
                               arguments = item.feedItem.`package`.arguments + arguments,
                               wait = wait,
                               additionalEnvironment = additionalEnvironment
                )
                return
            }
        }
        // Builds a launcher command. For caller args ["p"] and package args ["-x"] it becomes [s4,
        // bundlePath, s16, "-x", "p"]. Without caller arguments, the package arguments are dropped
        // too.
        val command = mutableListOf(strings[4], appFile.canonicalPath)
        if(arguments.isNotEmpty()) {
            command.add(strings[16])
            command.addAll(item.feedItem.`package`.arguments)
            command.addAll(arguments)
        }

        executeProcess(File(strings[22]), command,
            wait = wait,
            additionalEnvironment = additionalEnvironment
        )

    }

    /**
     * Execute the package command resolved under the install dir
     */
    private fun execute_command(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        // The relative command is resolved under the install dir, and package arguments precede
        // caller arguments: ["-a"] + ["proj"] gives ["-a", "proj"].
        executeProcess(command = getPathUnderRootDirectory(File(item.installDir), execPath),
            arguments = item.feedItem.`package`.arguments + arguments,
            wait = wait,
            additionalEnvironment = additionalEnvironment
        )
    }

    /**
     * Windows only: execute the single matching executable found directly under the install dir
     */
    private fun execute_run(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OS.isWindows) errorResult(strings[24])
        val installDirFile = File(item.installDir)
        if (!installDirFile.exists()) errorResult("${strings[32]}${installDirFile.canonicalPath}")
        // Only direct children of the install dir whose names end with the table suffix are
        // considered; subdirectories are not searched.
        val files = installDirFile.listFiles { file -> file.name.endsWith(strings[1]) }
        // Exactly one match is required. Zero matches, several matches, or a null listing (not a
        // directory, or an I/O error) all end in errorResult with the matches joined into the
        // message.
        if (files == null || files.size != 1) {
            val message = "${strings[11]}${files?.joinToString(strings[5])}"
            Logger.debug(message)
            errorResult(message)
        }
        // first() cannot fail here, because the error branch above never returns.
        val file = files.first()
        Logger.debug("${strings[9]}${file}")
        executeProcess(
            command = file,
            arguments = item.feedItem.`package`.arguments + arguments,
            wait = wait,
            additionalEnvironment = additionalEnvironment
        )

    }

    /**
     * given a file and a list or arguments, take it and launch the process with those arguments
     */
    private fun executeProcess(command: File, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {

        // The process runs from the executable's own directory.
        val workingDirectory = command.parentFile
        // Waiting launches ignore the run-as mode entirely.
        if(wait) {
            Processes.executeProcessAndWait(command, arguments, workingDirectory, additionalEnvironment)
            return
        }
        Processes.forkProcessNoWait(command, arguments, workingDirectory, additionalEnvironment, isRunAsAdministrator())
    }

    private fun isRunAsAdministrator() : Processes.RunAsMode {
        // The item's own flag wins without loading settings.
        if(item.runAsAdministrator) {
            return Processes.RunAsMode.RunAsAdministrator
        }
        // Loading settings blocks the calling thread until the suspend call finishes; missing
        // settings mean running as the user.
        val settings = runBlocking { appSettings.loadChannelSettings(item) }
        if(settings == null) {
            return Processes.RunAsMode.RunAsUser
        }
        return if(settings.runAsAdmin) {
            Processes.RunAsMode.RunAsAdministrator
        } else {
            Processes.RunAsMode.RunAsUser
        }
    }

    companion object {
        // String table decoded once at class initialization
        private val strings: Array<String>

        /**
         * Fills a 33-entry table by walking an encoded source in chunks. After each chunk, the
         * char code at the next position gives the next chunk's length. The first pass decodes
         * with key 99 and the later stage with key 5.
         */
        init {
            val decoded = Array(33) { "" }
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 4
            var position = -1
            outer@ while (true) {
                var key = 99
                position++
                var chunk = encoded.substring(position, position + chunkLength)
                var stage = -1
                while (true) {
                    val value = decode(key, prepare(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        position += chunkLength
                        if (position < length) {
                            chunkLength = encoded[position].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        position += chunkLength
                        if (position < length) {
                            chunkLength = encoded[position].code
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunkLength = 9
                        position = -1
                    }
                    key = 5
                    position++
                    chunk = encoded.substring(position, position + chunkLength)
                    stage = 0
                }
            }
            strings = decoded
        }

        /**
         * Single-character chunks get one extra XOR with 0x31 before decoding; longer chunks pass
         * through unchanged.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters. Each character is XORed with key xor
                // mask, so with key 5, index 0 uses 5 xor 52 = 49.
                val mask = when (index % 7) {
                    0 -> 52
                    1 -> 3
                    2 -> 49
                    3 -> 34
                    4 -> 126
                    5 -> 3
                    else -> 49
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes repeated table entries share one String instance.
            return String(chars).intern()
        }
    }


}
