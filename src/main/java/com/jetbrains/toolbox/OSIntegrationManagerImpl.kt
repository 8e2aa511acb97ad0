/*
 * Provides the shared, platform-independent part of desktop integration: opening files, URLs and
 * logs, finding older configuration folders from wildcard patterns, clipboard access, and the
 * install, uninstall and autorun steps run at startup. Subclasses supply the platform primitives
 * (install, uninstall, autorun, openFile, activation), and the companion's create picks the
 * subclass for the running OS. Most open helpers funnel into openFile or tryRunSystemExecutable.
 * performStartupTasks reads the command line and settings, and its boolean result tells the caller
 * whether this launch was used up by a startup task.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

abstract class OSIntegrationManagerImpl(protected val commandLine: CommandLine,
                               private val logFile: File
) : OSIntegrationManager {

  abstract fun install(installTarget: String)
  abstract fun uninstall()
  /**
   * In this base version autorun is only changed in non-snapshot, non-debug runs. An
   * ExitAfterStartupTaskPerformedException thrown from here is caught by performStartupTasks and
   * treated as a finished run.
   */
  open fun ensureOSIntegration(runOnStartup: Boolean) {
    if (!Build.isSNAPSHOT && !commandLine.isDebug) {
      ensureAutorun(runOnStartup)
    }
  }

  // region Autorun
  abstract fun ensureAutorun(enabled: Boolean)

  // endregion

  // region Links
  abstract fun openFile(filename: String)

  override fun editFile(filename: String) = openUrl(filename)

  override fun openEventLog(eventLogPath: String) = openPath(eventLogPath)

  /**
   * Tries three launcher executables in order, passing the URL as the only argument, and stops at
   * the first one found. A found launcher counts as success even if it later fails, because the
   * process is not awaited.
   */
  override fun openUrl(url: String) {
    val options = listOf(strings[10], strings[52], strings[1])
    for (option in options)
      if (tryRunSystemExecutable(option, url)) return
    Logger.error("${strings[22]}$url")
  }

  // endregion

  // region Activation
  abstract fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks

  // endregion

  // region Utilities
  override fun openLogFile() {
    val cannotOpenLogFileMessage = strings[40]
    try { openFile(logFile.absolutePath) }
    catch (t: Throwable) { Logger.error(t, "$cannotOpenLogFileMessage${t.message}") }
  }

  /**
   * Only checks that the last '*' is the final character, so earlier stars pass. For "/opt/App*",
   * the directory is "/opt" (after environment expansion) and the quoted name prefix is "App". The
   * prefix is followed by a suffix from the string table, which must define capture group 1
   * because getOldPaths reads it. Returns null, with a debug log, when there is no name, no
   * parent, or expansion throws.
   */
  private fun processPattern(pattern: String): Pair<File, Regex>? {
    if (pattern.lastIndexOf('*') != pattern.length - 1) {
      Logger.debug("${strings[30]}$pattern")
      return null
    }
    val pathname = pattern.substring(0, pattern.length - 1)
    val p = File(pathname).toPath()
    val shortName = p.fileName?.toString() ?: run {
      Logger.debug("${strings[29]}$pattern${strings[34]}")
      return null
    }
    val dir = p.parent?.toString() ?: run {
      Logger.debug("${strings[25]}$pattern${strings[23]}")
      return null
    }
    return try {
      val expandedDir = expandEnvironmentVariables(dir)
      val regex = (Pattern.quote(shortName) + strings[0]).toRegex()
      File(expandedDir) to regex
    } catch (ex: Exception) {
      Logger.debug("${strings[25]}$pattern", ex)
      null
    }
  }

  /**
   * The home-based directory of the configuration goes through the same pattern parsing as the
   * given patterns. Each matched folder yields two candidate recent-projects paths, and only paths
   * that exist are kept. Order follows pattern order, then folder listing order.
   */
  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    val directoryName = "" + config.directory
    val homeConfigPath = "${StandardPaths.home}${File.separator}$directoryName"
    val recentProjectsFilename = config.recentProjectsFilename
    return getOldPaths(patterns + homeConfigPath)
      .flatMap {
        val dir = it.second
        listOf(dir / strings[44] / strings[27] / recentProjectsFilename,
               dir / strings[55] / recentProjectsFilename)
          .map { file -> file.absolutePath } }
      .filter { File(it).exists() }
  }

  /**
   * Each pattern yields (group 1 text, directory) pairs for subdirectories whose whole name
   * matches. Unusable patterns, missing or unreadable directories, a null listFiles result and
   * names without group 1 contribute nothing.
   */
  override fun getOldPaths(patterns: List<String>): List<Pair<String, File>> =
    patterns.flatMap { pattern ->
      val (dir, regex) = processPattern(pattern) ?: return@flatMap emptyList<Pair<String, File>>()
      dir.takeIf { it.exists() && it.isDirectory && it.canRead() }?.listFiles()
        ?.filter { it.isDirectory }?.mapNotNull {
          regex.matchEntire(it.name)?.groups?.get(1)?.value?.let { version ->
            Pair(version, it)
          }
        } ?: emptyList()
    }

  /**
   * Returns true only when the file exists and openFile returned without throwing. The log uses
   * the exception message, or a fallback text plus the path when the message is null.
   */
  override fun locateToolLogFile(logsDirectoryPath: File, logFileName: String): Boolean {
    val intellijLogFile = logsDirectoryPath / logFileName
    if (!intellijLogFile.exists()) return false
    try {
      openFile(intellijLogFile.absolutePath)
      return true
    } catch (t: Throwable) {
      Logger.error(t, t.message ?: "${strings[35]}${intellijLogFile.absolutePath}")
    }
    return false
  }

  override fun openPath(path: String) {
    val cannotOpenPathMessage = strings[21]
    // Environment variables are expanded first, so stored paths may contain them. Errors are
    // logged, not rethrown.
    try { openFile(expandEnvironmentVariables(path)) }
    catch (t: Throwable) { Logger.error(t, "$cannotOpenPathMessage${t.message}") }
  }
  // endregion

  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    // True means this launch was an uninstall, an install, an integration-only run, or integration
    // signalled an early exit. False means normal startup should continue.
    when {
      commandLine.isUninstallMode -> {
        Logger.info(strings[36])
        uninstall()
        openUrl(strings[24])
        return true
      }
      commandLine.isInstallMode -> {
        // Thread.sleep takes milliseconds, so this pause is 5 ms.
        if (commandLine.waitForPid > 0 && OS.isWindows) {
          Logger.info(strings[33])
          Thread.sleep(5)
        }
        val installTarget = commandLine.installTarget
        Logger.info("${strings[49]}$installTarget${strings[42]}")
        try {
          install(installTarget)
        } catch (t: Throwable) {
          Logger.error("${strings[50]}${t.message}")
          // Reset the second field of the update settings to false
          settingsManager.settings.update {
            // component1 keeps the first field unchanged. update re-applies the lambda until its
            // compare-and-set on the state flow succeeds.
            it.copy(update = it.update.copy(it.update.component1(), false))
          }
        }
        return true
      }
      else -> {
        try {
          // Autostart is read once from the current settings snapshot.
          val autostart = settingsManager.settings.value.autostart
          ensureOSIntegration(autostart)
        } catch (ex: ExitAfterStartupTaskPerformedException) {
          Logger.info(ex.message)
          return true
        }
        if (commandLine.isIntegrateIntoSystem) return true
        return false
      }
    }
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
    // Unlike ensureOSIntegration, this applies autorun without the snapshot and debug guard.
    ensureAutorun(settingsManager.settings.value.autostart)
  }

  /**
   * true.apply makes the result always true. Launch failures go to errorResult instead. Each
   * cleanup group has its own try, so a failed deletion does not stop the launch.
   */
  fun runProduct(bin: File, isUpdated: Boolean) = true.apply {
    try {
      (logsDirectory / strings[8]).delete()
      (logsDirectory / strings[45]).delete()
    } catch (ex: Throwable) {
      Logger.warn(ex, strings[13])
    }
    try {
      (StandardPaths.appLocalDataLocationFile / strings[14]).deleteRecursively()
      (StandardPaths.appLocalDataLocationFile / strings[46]).deleteRecursively()
    } catch (ex: Throwable) {
      // ignored
    }
    val applicationExecutable = OS.applicationExecutable.name
    val executable = bin / applicationExecutable
    Logger.info(strings[39] + executable)
    // The child receives a table flag, this process's PID and an updated or not-updated marker,
    // then optional flags mirroring minimize and debug mode. It starts in the bin directory as the
    // user and is not awaited.
    val arguments = mutableListOf(strings[15], OS.PID.toString(), if (isUpdated) strings[31] else strings[47])
      .apply { if (commandLine.isMinimize) add(strings[3]) }
      .apply { if (commandLine.isDebug) add(strings[9]) }
    val processLaunchFailureMessage = strings[48]
    runCatching { Processes.forkProcessNoWait(executable, arguments, bin, runAsMode = Processes.RunAsMode.RunAsUser) }
    .onFailure { errorResult("$processLaunchFailureMessage${strings[7]}${it.message}", it) }

    Logger.info(strings[26] + executable)
  }

  // region Clipboard
  private val clipboard: Clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

  /**
   * Throws when the clipboard holds no text, because getData fails for an unsupported flavor.
   */
  override fun getFromClipboard(): String = clipboard.getData(DataFlavor.stringFlavor) as String

  /**
   * The selection serves as both the contents and the clipboard owner.
   */
  override fun setToClipboard(text: String) = StringSelection(text).let { clipboard.setContents(it, it) }
  // endregion

  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  companion object {
    /**
     * Indices used across the class are fixed positions in the order of these two unpack calls.
     * The second call's entries follow the first's.
     */
    private val strings: List<String> = buildList {
      val keys = intArrayOf(79, 29, 58, 60, 16, 73, 75)
      unpackStrings("", 9, 29, 0x4b, keys, this)
      unpackStrings("", 7, 115, 0x4b, keys, this)
    }

    private val companionStrings: List<String> = buildList {
      val keys = intArrayOf(123, 109, 31, 55, 26, 100, 14)
      unpackStrings("", 7, 107, 0xe, keys, this)
      unpackStrings("", 10, 118, 0xe, keys, this)
    }

    // Splits a packed string into chunks (each chunk after the first is preceded by its length) and decodes each one
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, mask: Int, keys: IntArray, out: MutableList<String>) {
      var length = firstLength
      var index = 0
      while (true) {
        val chars = packed.substring(index, index + length).toCharArray()
        // A one-character chunk is XORed with mask before the per-character step. Every character
        // i is then XORed with key xor keys[i % 7].
        if (chars.size < 2) chars[0] = (chars[0].code xor mask).toChar()
        for (i in chars.indices) chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
        out.add(String(chars).intern())
        index += length
        if (index >= packed.length) break
        // The length character is read raw and not decoded, so no single chunk can exceed
        // Char.MAX_VALUE characters.
        length = packed[index].code
        index++
      }
    }

    /**
     * Any other platform fails with IllegalStateException through error.
     */
    fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl = when {
      OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
      OS.isLinux   -> OSIntegrationManagerLinux(commandLine, logFile)
      OS.isMac     -> OSIntegrationManagerMac(commandLine, logFile)
      else        -> error(companionStrings[4])
    }

    /**
     * Returns false, after logging, only when the executable is not found. Otherwise it starts the
     * executable in the application directory without waiting and returns true.
     */
    fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
      val file = StandardPaths.findExecutable(executable) ?: run {
        Logger.error("${companionStrings[5]}$executable")
        return false
      }
      Processes.forkProcessNoWait(file, args.toList(), StandardPaths.applicationDir)
      return true
    }
  }
}
