/*
 * Keeps Windows shortcuts in step with installed applications. Install, change and refresh events
 * all end in createShortcut, which stores the item's helper path, ensures a shortcut there
 * pointing at the package command under the install directory, and then rescans the desktop and a
 * roaming-data subfolder for shortcut files aimed into the item's channel directory, re-pointing
 * each one. Uninstall, and refresh when the computed path has moved, remove the shortcut at the
 * path from retrieveItemHelperPath. cleanupOsLinks deletes shortcuts in the applications folder
 * whose targets no longer exist. Display strings and file suffixes come from a table the companion
 * builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

import org.tinylog.kotlin.Logger

/**
 * pathInfix is put in front of every computed link name with no separator added. When it is not
 * empty, it also names the subfolder of the applications folder that cleanupOsLinks scans.
 */
class OSLinksWindows(
  private val pathInfix: String,
  channelSettings: ChannelSettingsManagerBase
) : OSLinks(channelSettings) {
  override val name: String
    get() = strings[18]

  /**
   * Installing and changing both just rebuild the shortcut. The progress argument is unused.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    this.createShortcut(item)
  }

  override suspend fun onApplicationChanged(
    item: LocalFeedItem,
    previous: LocalFeedItem,
    progress: ActionProgress
  ) {
    this.createShortcut(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    val installedPackageCommand = item.feedItem.`package`.command

    // A package without a command never got a shortcut from createShortcut, so there is nothing to
    // remove.
    if (installedPackageCommand.isEmpty()) {
      return
    } else {
      val itemHelperPath = this.retrieveItemHelperPath(item)
      this.removeApplicationShortcut(item, itemHelperPath)
    }
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    val itemHelperPath = this.retrieveItemHelperPath(item)
    val itemHelperPathImpl = this.getItemHelperPathImpl(item, this.getItemLinkName(item))

    // When the name has changed, for example after a custom rename, the shortcut under the old
    // path is deleted before a new one is made. Otherwise createShortcut just refreshes the
    // shortcut where it is.
    if (itemHelperPathImpl != itemHelperPath) {
      this.removeApplicationShortcut(item, itemHelperPath)
    }

    this.createShortcut(item)
  }

  /**
   * Example: with no custom name and a channel other than strings[12], base name "IDE" and quality
   * name "EAP" give "IDE EAP". With pathInfix "Apps\" the result is "Apps\IDE EAP".
   */
  protected override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    // Control-flow token: normally null
    val flowToken = ApplicationManagerImpl.flowToken()
    val customName = this.getCustomName(item)
    val cleanName = replaceRestrictedCharsAndTruncate(customName)
    val name = if (cleanName.isEmpty()) {
      val itemId = baseName
      var itemName = itemId
      val installedItem = item.feedItem

      if (item.channelId != strings[12]) {
        itemName = itemId + " " + installedItem.quality.name

        if (flowToken != null) {
          itemName = cleanName
        }
      }

      itemName
    } else {
      cleanName
    }

    return if (this.pathInfix.isEmpty()) {
      name
    } else {
      "${this.pathInfix}$name"
    }
  }

  private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
    // On other platforms this is a no-op, so the shared event handlers cause no harm there.
    if (!OS.isWindows) {
      return
    } else {
      val appExecutable = resolveShortcutTargetPath(item)
      val customName = this.getCustomName(item)

      // The target is null when there is no command or the path could not be resolved, and then no
      // shortcut is written.
      if (appExecutable != null) {
        // The suffix is added only when missing, so full paths taken from scanned shortcut files
        // are not doubled.
        val actualName =
          if (linkName.endsWith(strings[16])) linkName else linkName + strings[16]
        val description = if (customName.isEmpty()) {
          item.feedItem.presentableFullNameAndVersion
        } else customName
        Win32Integration.ensureShortcut(actualName, description, appExecutable)
      }
    }
  }

  private fun removeApplicationShortcut(item: LocalFeedItem, linkName: String) {
    val actualName =
      if (linkName.endsWith(strings[10])) linkName else linkName + strings[16]
    Win32Integration.removeShortcut(actualName)
  }

  private fun createShortcut(item: LocalFeedItem) {
    // Control-flow token: normally null
    val flowToken = ApplicationManagerImpl.flowToken()
    val installedPackage = item.feedItem.`package`
    if (installedPackage.command.isEmpty()) {
      return
    }

    val itemHelperPath = this.storeItemHelperPath(item)
    this.ensureApplicationShortcut(item, itemHelperPath)
    val channelDirectory = item.channel.channelDirectory
    Logger.debug(strings[2] + channelDirectory)

    val searchPaths =
      listOf(StandardPaths.desktopLocation, StandardPaths.appRoamingDataLocationFile.div(strings[9]))

    for (searchPath in searchPaths) {
      if (!searchPath.exists()) {
        continue
      }

      // listFiles returns null for an unreadable folder, which is treated as empty.
      val linkFiles = searchPath.listFiles(FileFilter { fileOrDirectory ->
        fileOrDirectory.isFile && fileOrDirectory.extension == strings[11]
      }) ?: arrayOf<File>()

      for (linkFile in linkFiles) {
        val target = Win32Integration.readShortcutTarget(linkFile)

        // The match is a prefix test against the channel's canonical path. Any shortcut pointing
        // into the channel is rewritten to the item's current executable and description.
        if (target != null && target.target.startsWith(channelDirectory.canonicalPath)) {
          Logger.debug(strings[7] + linkFile.absolutePath)
          this.ensureApplicationShortcut(item, linkFile.absolutePath)

          if (flowToken != null) {
            return
          }
        }
      }
    }
  }

  override fun cleanupOsLinks() {
    // Control-flow token: normally null
    val flowToken = ApplicationManagerImpl.flowToken()

    val installationDir = if (pathInfix.isNotEmpty()) {
      StandardPaths.applicationsLocationFile.div(pathInfix)
    } else StandardPaths.applicationsLocationFile

    Logger.info(strings[17] + installationDir)
    val appShortcuts = installationDir.listFiles() ?: arrayOf<File>()

    for (shortcut in appShortcuts) {
      val shortcutInfo = Win32Integration.readShortcutTarget(shortcut)

      // Entries that are not readable as shortcuts are skipped. Only shortcuts whose target file
      // is gone are deleted.
      if (shortcutInfo == null || File(shortcutInfo.target).exists()) {
        continue
      }

      Logger.debug(strings[15] + shortcut)
      shortcut.delete()

      if (flowToken != null) {
        break
      }
    }
  }

  companion object {
    // String table decoded from two encoded blobs of length-prefixed chunks
    private val strings: Array<String> = run {
      val decoded = arrayOfNulls<String>(19)
      var index = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 16
      var position = -1
      var key = 57
      var secondBlob = false

      while (true) {
        position++
        val chunk = blob.substring(position, position + chunkLength)
        decoded[index++] = decodeString(key, decodeChars(chunk))
        position += chunkLength

        // The character after each chunk gives the next chunk's length. After the first blob, the
        // loop switches to the second blob with its own starting length and key, and it stops at
        // the end of that blob.
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }

        if (secondBlob) {
          break
        }

        blob = ""
        blobLength = blob.length
        chunkLength = 34
        position = -1
        key = 95
        secondBlob = true
      }

      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    /**
     * Any Throwable from getPathUnderRootDirectory is logged and turned into null, so callers skip
     * the shortcut rather than fail the event.
     */
    fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
      val installedPackage = item.feedItem.`package`

      if (installedPackage.command.isEmpty()) {
        return null
      } else {
        val pathUnderRootDirectory = try {
          getPathUnderRootDirectory(File(item.installDir), installedPackage.command)
        } catch (e: Throwable) {
          Logger.error(e)
          return null
        }

        return pathUnderRootDirectory.absolutePath
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only a one-character chunk has its character XORed with 0x30. Longer chunks go to
      // decodeString unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x30).toChar()
      }

      return chars
    }

    private fun decodeString(arraySlot: Int, ref: CharArray): String {
      for (i in ref.indices) {
        // The mask repeats every 7 characters and is XORed with the key. For example, index 8
        // gives 8 % 7 = 1, so it uses 116.
        val mask = when (i % 7) {
          0 -> 75
          1 -> 116
          2 -> 43
          3 -> 109
          4 -> 29
          5 -> 53
          else -> 48
        }

        ref[i] = (ref[i].code xor (arraySlot xor mask)).toChar()
      }

      // Interning makes equal decoded strings share one instance.
      return String(ref).intern()
    }
  }
}
