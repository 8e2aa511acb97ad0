package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The file name of the shell script that launches an installed tool: the name that the user set for the
 * tool's channel, or else the name of the tool's command ("idea" for bin/idea.sh), with ".cmd" on Windows.
 */
class OSShellLaunchersScriptNameResolver(private val channelSettings: ChannelSettingsManagerBase) {
  fun resolveItemPath(item: LocalFeedItem): String? {
    val customName = runBlocking { channelSettings.loadChannelSettings(item) }?.shellScript?.trim()
    val name = customName?.takeIf { it.isNotEmpty() }
      ?: File(item.feedItem.`package`.command).nameWithoutExtension.takeIf { it.isNotEmpty() }
      ?: return null
    return if (OS.isWindows && !name.endsWith(".cmd", ignoreCase = true)) "$name.cmd" else name
  }
}
