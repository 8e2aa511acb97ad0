/*
 * Removes an installed application. checkRunningApplications refuses to continue when a process
 * appears to run from the directory, and on Windows renames that directory to a timestamped
 * sibling, trying the move up to three times one second apart. start then branches on the install
 * type. Detected installs go to their own uninstaller on Windows, to an external command on macOS,
 * or are deleted directly on Linux. Managed installs have their directory deleted, using the
 * renamed path on Windows. Texts come from decoded string tables.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

private const val WIN_MOVE_FILE_MAX_ATTEMPTS = 3

class ApplicationUninstallAction(private val item: LocalFeedItem, private val progress: ActionProgress) {

  companion object {

    private val decodedStrings by XorDecoder(
      "\r\u001E2P!P\u001C\u0012PP\t\u0018\u000EX.{XXX\r\u001D\u001EF\u001A\u000E\r;-\u0018,\u001E\u001A\u001E\u001F\u001E@;7m\\MW\\\u001DM*$7\u001D\u0017",
      "\u0019\u0018X\u0012\u001C\u0014\u000C-(.\u000C\u001C\u0012ud}%$2'&>kp>7p;c#&p9;;7n"
    )

    /**
     * Drops empty strings from the candidate paths before they are handed to the process scans.
     */
    private fun listOfNonEmpty(vararg path: String): List<String> = buildList {
      for (s in path) if (s.isNotEmpty()) add(s)
    }

    suspend fun checkRunningApplications(dir: File, skipMoving: Boolean): File {

      if (OS.isMac) {
        // Several spellings of the same directory are passed, so a process matching any of them
        // counts.
        if (Processes.scanForProcessesFromPath(listOfNonEmpty(dir.absolutePath, dir.canonicalPath, dir.path))) {
          Logger.info(decodedStrings[12])
          errorResult(decodedStrings[1])
        }
      }

      if (OS.isLinux) {
        if (Processes.scanProcPidCwd(listOfNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath))) {
          Logger.info(decodedStrings[13])
          errorResult(decodedStrings[9])
        }
      }

      if (OS.isWindows) {
        val runningApplicationPaths = Win32Integration.listPathsOfWindowsRunningProcesses()
        // This is a substring test, so any running process whose path contains the canonical
        // directory blocks removal.
        if (runningApplicationPaths.any { it.contains(dir.canonicalPath) }) {
          Logger.info(decodedStrings[13])
          errorResult(decodedStrings[11])
        }

        // start passes isDetected here, so detected installs keep their original location.
        if (skipMoving) {
          return dir
        }

        // The new name is the canonical path plus a decoded suffix and the current epoch
        // milliseconds.
        val newPath = File("${dir.canonicalPath}${decodedStrings[16]}${Instant.now().toEpochMilli()}")

        var moved = false
        var retries = 0
        // The post-increment numbers the attempts 1 to 3; setting retries to 129 on success makes
        // the next check fail and ends the loop.
        while (retries++ < 3) {
          // Wait a second before every attempt but the first
          if (retries != 1) {
            delay(1000)
          }
          @Suppress("KotlinConstantConditions")
          try {
            moveFile(dir, newPath, false)
            retries = 129
            moved = true
            Logger.info("${decodedStrings[10]}$dir${decodedStrings[17]}$newPath")
          } catch (t: Throwable) {
            Logger.info("${decodedStrings[6]}$dir${decodedStrings[15]}$newPath${decodedStrings[2]}$retries")
          }
        }

        // All attempts failed, so the directory is still in place and removal stops here.
        if (!moved) {
          errorResult(decodedStrings[11])
        }

        return newPath
      }

      // leave untouched
      return dir
    }
  }

  suspend fun start() {
    val msg = i18n.tr(UninstallStrings.decodedStrings[5])
    progress.update(msg)

    val applicationDir = item.channel.channelDirectory
    // A missing directory fails before any process check runs.
    if (!applicationDir.exists()) {
      errorResult(UninstallStrings.decodedStrings[17] + item.feedItem.applicationType + UninstallStrings.decodedStrings[11])
    }

    // Any failure from the process check is raised again with the product name and version
    // prepended.
    val actualPath = try {
      checkRunningApplications(applicationDir, item.isDetected)
    } catch (e: Throwable) {
      errorResult(item.feedItem.presentableFullNameAndVersion + e.message)
    }

    if (item.isDetected) {
      if (OS.isWindows && item.uninstaller == null) {
        Logger.error("${UninstallStrings.decodedStrings[18]}${item.applicationDir}")
      }

      val uninstaller = item.uninstaller

      // With a native uninstaller, its outcome is only logged and the directory is left for it to
      // handle.
      if (OS.isWindows && uninstaller != null) {
        val message = UninstallStrings.decodedStrings[16]
        try {
          Processes.executeProcessAndWait(File(uninstaller), emptyList())
        } catch (t: Throwable) {
          Logger.error(t, "$message${t.message}")
        }

        // don't remove, don't bother the uninstaller...
        return
      }

      val finalStrippedPath = item.installDir

      // On macOS the first command gets the install directory as an argument; if it fails, a
      // second command is built around the path.
      if (OS.isMac) {
        try {
          Processes.executeProcessAndWait(
            File(UninstallStrings.decodedStrings[3]),
            listOf(UninstallStrings.decodedStrings[9], finalStrippedPath)
          )
        } catch (t: Throwable) {
          Logger.warn(t, "${UninstallStrings.decodedStrings[24]}$finalStrippedPath${UninstallStrings.decodedStrings[2]}${t.message}")

          // Retry through a second command; paths with quotes or backslashes are skipped
          if (finalStrippedPath.contains('\\') || finalStrippedPath.contains('\'') || finalStrippedPath.contains('"')) {
            Logger.error("${UninstallStrings.decodedStrings[8]}$finalStrippedPath${UninstallStrings.decodedStrings[1]}")
            return
          }

          val commandPath = "${UninstallStrings.decodedStrings[10]}$finalStrippedPath"
          val fallbackCommand = "${UninstallStrings.decodedStrings[22]}${commandPath}${UninstallStrings.decodedStrings[13]}"
          try {
            Processes.executeProcessAndWait(
              File(UninstallStrings.decodedStrings[21]),
              listOf(UninstallStrings.decodedStrings[20], fallbackCommand)
            )

          } catch (t: Throwable) {
            Logger.error(t, "${UninstallStrings.decodedStrings[19]}$finalStrippedPath${UninstallStrings.decodedStrings[14]}${t.message}")
          }
        }
        return
      } else if (OS.isLinux) {
        removeDirectoryRecursive(File(finalStrippedPath))
        return
      } else {
        // Detected installs on any other system are not supported and fail here.
        errorResult(item.feedItem.presentableFullNameAndVersion + UninstallStrings.decodedStrings[6])
      }
    } else {
      Logger.info(UninstallStrings.decodedStrings[0] + actualPath)

      // If deletion fails, the parent is removed only when it lists no entries; a null listing
      // counts as empty.
      try {
        removeDirectoryRecursive(actualPath)
      } catch (t: Throwable) {
        val parent = actualPath.parentFile
        val list = parent.list()
        if (list == null || list.isEmpty()) {
          removeDirectoryRecursive(parent)
        }
      }
    }
  }
}
