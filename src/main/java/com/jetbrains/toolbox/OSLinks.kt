/*
 * Records and recalls the OS link helper path for each channel. Subclasses compute the path from
 * an item and its link name. storeItemHelperPath computes the path and writes it to a marker file
 * in the channel directory. retrieveItemHelperPath reads that file back, so a stored path wins
 * over a later change of name, and recomputes only when the file is missing or empty.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.io.File

abstract class OSLinks(private val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {

  /**
   * Blocks the calling thread while settings load, and yields an empty string when there are no
   * settings or no custom name.
   */
  fun getCustomName(item: LocalFeedItem): String =
    runBlocking { channelSettings.loadChannelSettings(item) }?.customName.orEmpty()

  open fun getItemLinkName(item: LocalFeedItem): String = item.feedItem.presentableFullName

  protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String

  fun storeItemHelperPath(item: LocalFeedItem): String {
    val path = getItemHelperPathImpl(item, getItemLinkName(item))
    helperPathFile(item).apply {
      parentFile.mkdirs()
      writeText(path)
    }
    return path
  }

  fun retrieveItemHelperPath(item: LocalFeedItem): String =
    helperPathFile(item).takeIf { it.isFile }?.readText()?.takeIf { it.isNotEmpty() }
    ?: getItemHelperPathImpl(item, getItemLinkName(item))

  open fun cleanupOsLinks() {}

  private fun helperPathFile(item: LocalFeedItem) = File(item.channel.channelDirectory, HELPER_PATH_FILE)

  private companion object {
    const val HELPER_PATH_FILE = ".oslink"
  }
}
