/*
 * Sets up the application's place in a Linux desktop session: it copies the binary into a bin
 * directory under the local data location, writes desktop entries and an icon, toggles an
 * autostart entry and starts helper programs to open files, URLs and proxy settings.
 * ensureOSIntegration drives the flow. When the running executable lies outside the bin directory,
 * it calls install and ends startup by throwing. Otherwise it refreshes the desktop file and icon
 * before handing over to the base class. The companion holds shared helpers for writing desktop
 * files and forking the first system executable found, plus two string tables decoded once at
 * initialisation.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

/**
 * The executable defaults to an environment variable from the table and falls back to the
 * application file's absolute path. install copies from it, and ensureOSIntegration compares it
 * with the bin directory.
 */
class OSIntegrationManagerLinux(
  commandLine: CommandLine,
  logFile: File,
  private val executable: String = System.getenv(STRINGS[51])
    ?: StandardPaths.applicationFile.absolutePath,

  ) : OSIntegrationManagerImpl(commandLine, logFile) {
  /**
   * Both tables are built when the companion initialises, so any member access first runs the
   * decoding. Every index refers to a fixed position in the decoded order.
   */
  companion object {
    // Encoded string table of the integration manager
    private val STRINGS: Array<String> = decodeStrings(
      "", 20, 50,
      "", 3, 48,
      0x25, intArrayOf(76, 8, 111, 56, 79, 63, 37),
    )

    /**
     * uninstall uses this to find the desktop entry in the applications directory.
     */
    @JvmField
    val DesktopFilename = STRINGS[1]

    // Encoded string table of the desktop file helpers
    private val COMPANION_STRINGS: Array<String> = decodeStrings(
      "", 27, 49,
      "", 25, 108,
      0x6c, intArrayOf(105, 66, 88, 6, 41, 7, 108),
    )

    /**
     * Writes one desktop entry into dir and then runs a registration command. minimized only
     * changes the suffix appended to the binary path, which lets the autostart and menu entries
     * differ.
     */
    fun installDesktopFileTo(dir: File, minimized: Boolean) {
      val filename = File(dir, COMPANION_STRINGS[44]).absolutePath
      // The environment variable takes precedence over the application file, matching the
      // constructor's default for executable.
      val binaryPath =
        (System.getenv(COMPANION_STRINGS[17]) ?: StandardPaths.applicationFile.absolutePath) +
          if (minimized) COMPANION_STRINGS[6] else COMPANION_STRINGS[16]
      val configurationLocation = StandardPaths.appLocalDataLocationFile
      val pathVariable = (configurationLocation / COMPANION_STRINGS[28]).absolutePath
      // These fixed field values overwrite the entry's content. The exec map below is passed
      // separately as customizable fields.
      val map = mutableMapOf(
        COMPANION_STRINGS[11] to pathVariable,
        COMPANION_STRINGS[12] to binaryPath,
        COMPANION_STRINGS[42] to COMPANION_STRINGS[8],
        COMPANION_STRINGS[18] to COMPANION_STRINGS[26],
        COMPANION_STRINGS[43] to COMPANION_STRINGS[14],
        COMPANION_STRINGS[31] to COMPANION_STRINGS[4],
        COMPANION_STRINGS[36] to COMPANION_STRINGS[25],
        COMPANION_STRINGS[40] to COMPANION_STRINGS[20],
        COMPANION_STRINGS[27] to COMPANION_STRINGS[0],
        COMPANION_STRINGS[32] to COMPANION_STRINGS[38]
      )
      val exec = mapOf(
        COMPANION_STRINGS[3] to COMPANION_STRINGS[29],
        COMPANION_STRINGS[10] to COMPANION_STRINGS[22],
        COMPANION_STRINGS[19] to COMPANION_STRINGS[23],
        COMPANION_STRINGS[35] to COMPANION_STRINGS[41],
      )
      OSLinksLinux.writeDesktopFile(path = filename, updatedDotDesktop = map, customizableFields = exec)
      Logger.info(COMPANION_STRINGS[45] + filename)
      Logger.info(COMPANION_STRINGS[1])
      // Lookup and process failures are logged and swallowed, so the desktop file written above
      // stays in place either way.
      try {
        val xdgMime = StandardPaths.findExecutable(COMPANION_STRINGS[9]) ?: errorResult(COMPANION_STRINGS[5])
        Processes.executeProcessAndWait(
          xdgMime,
          listOf(COMPANION_STRINGS[21], COMPANION_STRINGS[24], COMPANION_STRINGS[33])
        )
      } catch (e: Throwable) {
        Logger.error(e, COMPANION_STRINGS[30])
      }
    }

    /**
     * Refreshes the icon and the applications-menu entry. An icon failure is only logged and does
     * not stop the desktop file from being written.
     */
    fun installDesktopFile() {
      val iconFile = File(OSLinksLinux.iconFilename)
      try {
        // A read-only existing icon is made owner-writable first, because FileOutputStream could
        // not overwrite it otherwise.
        if (iconFile.exists() && !iconFile.canWrite()) {
          iconFile.setWritable(/* writable = */ true, /* ownerOnly = */true)
        }
        // If the resource is missing, !! throws a NullPointerException, which the catch below
        // logs.
        this::class.java.getResourceAsStream(COMPANION_STRINGS[37])!!.use { inputStream ->
          FileOutputStream(iconFile).use { os ->
            inputStream.copyTo(os)
          }
        }

        // Final permissions: readable by everyone, writable only by the owner, executable by no
        // one.
        iconFile.setReadable(/* readable = */ true, /* ownerOnly = */false)
        iconFile.setWritable(/* writable = */ true, /* ownerOnly = */true)
        iconFile.setExecutable(/* executable = */ false, /* ownerOnly = */false)
      } catch (e: Throwable) {
        Logger.error(e, COMPANION_STRINGS[13])
      }

      val location = StandardPaths.applicationsLocationFile

      if (location.exists().not()) {
        location.mkdirs()
      }

      // The menu entry uses the non-minimized binary suffix, unlike the autostart entry written by
      // ensureAutorun.
      installDesktopFileTo(location, false)
      OSLinksLinux.updateIconCache()
    }

    /**
     * Forks the first name in executables that resolves on the search path, without waiting. If
     * none resolves, it forks the first name inside a fixed directory. An empty list makes first()
     * throw NoSuchElementException.
     */
    fun runSystemExecutable(executables: List<String>, arguments: List<String> = listOf()) {
      for (executableStr in executables) {
        val executablePath = StandardPaths.findExecutable(executableStr)
        if (executablePath != null) {
          Processes.forkProcessNoWait(
            executable = executablePath,
            arguments = arguments,
            runAsMode = Processes.RunAsMode.RunAsUser
          )
          return
        }
      }
      Processes.forkProcessNoWait(
        executable = File(COMPANION_STRINGS[7], executables.first()),
        arguments = arguments,
        runAsMode = Processes.RunAsMode.RunAsUser
      )
    }

    private fun decodeStrings(
      firstPart: String,
      firstLength: Int,
      firstSeed: Int,
      secondPart: String,
      secondLength: Int,
      secondSeed: Int,
      singleCharMask: Int,
      mask: IntArray,
    ): Array<String> {
      // Both parts append to one list, so indices for the second part continue after the last
      // string of the first part.
      val result = ArrayList<String>()
      decodeChunks(firstPart, firstLength, firstSeed, singleCharMask, mask, result)
      decodeChunks(secondPart, secondLength, secondSeed, singleCharMask, mask, result)
      return result.toTypedArray()
    }

    // Each chunk after the first is prefixed by a character holding its length
    private fun decodeChunks(
      encoded: String,
      firstLength: Int,
      seed: Int,
      singleCharMask: Int,
      mask: IntArray,
      out: MutableList<String>,
    ) {
      var start = 0
      var length = firstLength
      while (true) {
        // The mask index restarts at 0 for each chunk. For a 9-character chunk, index 8 uses
        // mask[1] because 8 % 7 = 1.
        val chars = encoded.substring(start, start + length).toCharArray()
        if (chars.size < 2) {
          // A one-character chunk receives an extra XOR with singleCharMask on top of the
          // per-index XOR below.
          chars[0] = (chars[0].code xor singleCharMask).toChar()
        }
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (seed xor mask[index % 7])).toChar()
        }
        out += String(chars).intern()
        start += length
        if (start >= encoded.length) return
        // The character following a chunk gives the next chunk's length, and start then skips past
        // that length character.
        length = encoded[start].code
        start++
      }
    }
  }

  /**
   * Copies the executable to a temporary path beside the target, deletes the old target and
   * renames the copy into place. Each step runs only if the previous one succeeded.
   */
  override fun install(installTarget: String) {
    val binDir = getBinDir()
    binDir.mkdir()
    val target = if (installTarget.isNotEmpty()) {
      // Wait while processes are still found for the install target
      var timeout = 3000
      // The loop sleeps 1000 ms but subtracts only 500 from the counter, so it waits at most 6
      // iterations, about 6 seconds, while processes still match the target.
      while (timeout > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
        Thread.sleep(1000L)
        timeout -= 500
      }
      installTarget
    } else {
      (binDir / StandardPaths.applicationFile.name).absolutePath
    }
    Logger.info(STRINGS[50] + target)
    val temporaryPath = target + STRINGS[9]
    var success = true
    try {
      File(executable).copyRecursively(File(temporaryPath), true)
    } catch (e: Throwable) {
      Logger.error(STRINGS[27] + executable + STRINGS[2] + temporaryPath)
      success = false
    }
    val targetFile = File(target)
    if (success && targetFile.exists()) {
      success = targetFile.delete()
      if (!success) {
        Logger.error(STRINGS[36] + target)
      }
    }
    if (success) {
      success = File(temporaryPath).renameTo(targetFile)
      if (!success) {
        Logger.error(STRINGS[5] + temporaryPath + STRINGS[52] + target)
      }
    }
    // This runs even after a failure, so an existing target stays executable before runProduct
    // receives the outcome.
    targetFile.setExecutable(true)
    runProduct(getBinDir(), success)
    // errorResult is reached only when the copy, delete or rename failed, and only after
    // runProduct has been called.
    if (!success) {
      errorResult(STRINGS[44])
    }
  }

  override fun uninstall() {
    val location = StandardPaths.applicationsLocationFile
    val ds = location / DesktopFilename

    // Autorun is disabled first. File.delete just returns false when the desktop entry is absent.
    ensureAutorun(false)
    ds.delete()
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Failed-update launches and snapshot builds skip all integration, including the self-install.
    if (!commandLine.isUpdateFailed && !Build.isSNAPSHOT) {
      val binDir = getBinDir().absolutePath

      // This is a plain string-prefix check against the resolved bin directory path.
      if (!executable.startsWith(binDir)) {
        Logger.info(STRINGS[31])
        install(commandLine.installTarget)
        // Throwing stops the rest of startup once the copy has been installed and launched.
        throw OSIntegrationManagerImpl.ExitAfterStartupTaskPerformedException(STRINGS[35])
      }

      installDesktopFile()
      super.ensureOSIntegration(runOnStartup)
    }

  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return

    if (enabled) {
      // Enabling writes a minimized desktop entry into a subdirectory of the config location and
      // creates that subdirectory if needed.
      val tlbBinDir = StandardPaths.configLocationFile / STRINGS[16]
      if (!tlbBinDir.exists()) {
        tlbBinDir.mkdir()
      }
      installDesktopFileTo(tlbBinDir, true)
      return
    }

    // Disabling deletes a fixed file two levels below the config location.
    val autostartEntry = StandardPaths.configLocationFile / STRINGS[43] / STRINGS[45]
    autostartEntry.delete()
  }

  override fun openFile(filename: String) {
    val nemoPath = StandardPaths.findExecutable(STRINGS[37])
    if (nemoPath != null) {
      Processes.forkProcessNoWait(
        executable = nemoPath,
        arguments = listOf(filename),
        runAsMode = Processes.RunAsMode.RunAsUser
      )
      return
    }
    // The fallback opens the file's parent directory, not the file itself.
    val command = StandardPaths.findExecutable(STRINGS[10])
    if (command != null) {
      Processes.forkProcessNoWait(
        executable = command,
        arguments = listOf(File(filename).parent),
        runAsMode = Processes.RunAsMode.RunAsUser
      )
      return
    }
  }

  override fun openUrl(url: String) {
    if (tryRunSystemExecutable(STRINGS[7], *arrayOf(url))) return
    val desktop = OS.xdgCurrentDesktop
    if (desktop.contains(STRINGS[39], ignoreCase = true)) {
      if (tryRunSystemExecutable(STRINGS[47], *arrayOf(url))) return
    }

    // Reached only when neither system executable reported success, and the base class then
    // handles the URL.
    Logger.info(STRINGS[30] + url + STRINGS[12])
    super.openUrl(url)
  }

  override fun getFileManagerName(): String {
    val filePath = StandardPaths.findExecutable(STRINGS[19])
    // isFile is true only for an existing regular file, so the exists() check does not change the
    // result.
    return if (filePath?.isFile == true && filePath.exists()) {
      STRINGS[28]
    } else {
      STRINGS[29]
    }
  }

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinksLinux {
    val desktopFiles = StandardPaths.applicationsLocationFile.path
    return OSLinksLinux(desktopFiles, channelSettings)
  }

  /**
   * Resolves symlinks with toRealPath. Because toRealPath fails for a missing path, the unresolved
   * path is returned on first install, before mkdir has run.
   */
  private fun getBinDir(): File =
    (StandardPaths.appLocalDataLocationFile / STRINGS[20]).toPath().run {
      try {
        val value = toRealPath().toFile()
        Logger.info(STRINGS[15] + value)
        value
      } catch (e: Throwable) {
        Logger.info(STRINGS[17] + e.message)
        toFile()
      }
    }

  override fun openSystemProxySettings() {
    val xdgCurrentDesktop: String = System.getenv(STRINGS[54])
    // Checks run in order: prefix, then case-insensitive substring, then exact matches. The first
    // match wins, and each branch returns.
    when {
      xdgCurrentDesktop.startsWith(STRINGS[22]) -> {
        runSystemExecutable(
          listOf(STRINGS[0]),
          listOf(STRINGS[4]),
        )
        return
      }

      xdgCurrentDesktop.contains(STRINGS[55], ignoreCase = true) -> {
        runSystemExecutable(
          listOf(STRINGS[32], STRINGS[56]),
          listOf(STRINGS[13]),
        )
        return
      }

      else -> when (xdgCurrentDesktop) {
        STRINGS[46] -> {
          runSystemExecutable(
            listOf(STRINGS[3]),
            listOf(STRINGS[13]),
          )
          return
        }

        STRINGS[57] -> {
          runSystemExecutable(listOf(STRINGS[25], STRINGS[23]), listOf(STRINGS[14]))
          return
        }

        STRINGS[58] -> {
          runSystemExecutable(listOf(STRINGS[33]))
          return
        }
      }
    }

    // Reached only when no desktop value matched. In that case only a warning is logged.
    Logger.warn(STRINGS[6] + xdgCurrentDesktop)
  }
}
