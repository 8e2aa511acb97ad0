/*
 * Picks the launcher script name in this order: the trimmed custom name from the channel settings,
 * then the command's file name without extension, else null. On Windows ".cmd" is appended unless
 * present in any case, so "tool" becomes "tool.cmd".
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.io.File

class OSShellLaunchersScriptNameResolver(private val channelSettings: ChannelSettingsManagerBase) {
  fun resolveItemPath(item: LocalFeedItem): String? {
    val customName = runBlocking { channelSettings.loadChannelSettings(item) }?.shellScript?.trim()
    val name = customName?.takeIf { it.isNotEmpty() }
      ?: File(item.feedItem.`package`.command).nameWithoutExtension.takeIf { it.isNotEmpty() }
      ?: return null
    return if (OS.isWindows && !name.endsWith(".cmd", ignoreCase = true)) "$name.cmd" else name
  }
}
