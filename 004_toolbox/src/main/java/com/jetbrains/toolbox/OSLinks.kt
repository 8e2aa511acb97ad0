package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The links of the installed tools in the OS (desktop entries, shortcuts, app bundles).
 * The path of each tool's link is kept in its channel directory, so that the link can be found again,
 * and removed, after its name has changed.
 */
abstract class OSLinks(private val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {

  /** The name that the user gave the tool, or "" when none. */
  fun getCustomName(item: LocalFeedItem): String =
    runBlocking { channelSettings.loadChannelSettings(item) }?.customName.orEmpty()

  /** The name that the tool's link is made from. */
  open fun getItemLinkName(item: LocalFeedItem): String = item.feedItem.presentableFullName

  /** The path of the link of [item], made from [baseName]. */
  protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String

  /** Works out the path of the link of [item], keeps it and returns it. */
  fun storeItemHelperPath(item: LocalFeedItem): String {
    val path = getItemHelperPathImpl(item, getItemLinkName(item))
    helperPathFile(item).apply {
      parentFile.mkdirs()
      writeText(path)
    }
    return path
  }

  /** The path of the link of [item] as kept, or else as worked out now. */
  fun retrieveItemHelperPath(item: LocalFeedItem): String =
    helperPathFile(item).takeIf { it.isFile }?.readText()?.takeIf { it.isNotEmpty() }
    ?: getItemHelperPathImpl(item, getItemLinkName(item))

  /** Removes the links whose tools are gone. */
  open fun cleanupOsLinks() {}

  private fun helperPathFile(item: LocalFeedItem) = File(item.channel.channelDirectory, HELPER_PATH_FILE)

  private companion object {
    const val HELPER_PATH_FILE = ".oslink"
  }
}
