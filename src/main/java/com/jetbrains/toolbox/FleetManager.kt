package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.tinylog.kotlin.Logger

private const val BUILDS_NUMBER_TO_SAVE = 5

@JvmField
val FLEET_APPLICATION_TYPE: String = unmask(30, maskedChars(""))

/**
 * Finds, installs and prunes the builds of Fleet, each build in a channel of its own, for the Fleet links.
 */
class FleetManager(
  private val locals: LocalApplications,
  private val remote: RemoteApplications,
  private val applicationManager: ApplicationManager,
) {
  private fun localBuilds(): List<LocalFeedItem> =
    locals.localItems.value.filter { it.applicationType == FLEET_APPLICATION_TYPE }

  private fun remoteBuilds(): List<RemoteFeedItem> =
    remote.remoteFeed.value.items.filter { it.applicationType == FLEET_APPLICATION_TYPE }

  fun findRequiredBuild(build: String): LocalFeedItem? = localBuilds().firstOrNull { it.build == build }

  /**
   * The build being installed, as the item it will be in its channel.
   */
  fun getInstalling(build: String): LocalFeedItem? =
    locals.installingItems.value.entries
      .firstOrNull { (_, item) -> item.applicationType == FLEET_APPLICATION_TYPE && item.build == build }
      ?.let { (channel, item) ->
        val dir = channel.channelDirectory.path
        LocalFeedItem.localApplication(item, dir, dir, channel)
      }

  fun getRemote(build: String): RemoteFeedItem? = remoteBuilds().firstOrNull { it.build == build }

  fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

  fun isAnyLocalBuildExists(): Boolean = localBuilds().isNotEmpty()

  fun isAnyRemoteBuildExists(): Boolean = remoteBuilds().isNotEmpty()

  suspend fun install(build: String) {
    applicationManager.installApplication(FLEET_APPLICATION_TYPE, build).onFailure {
      Logger.warn(it, "Failed to install Fleet $build")
    }
  }

  /**
   * Uninstalls the builds beyond the newest [BUILDS_NUMBER_TO_SAVE]; the required build stays.
   */
  suspend fun removeOldBuilds(build: String) {
    localBuilds()
      .filter { !it.isDetected }
      .sortedWith(LocalFeedItem.compareByVersion)
      .drop(BUILDS_NUMBER_TO_SAVE)
      .filter { it.build != build }
      .forEach { applicationManager.uninstallApplication(it.applicationType, it.channelId) }
  }
}

/** Single-character inputs get an extra mask on their only character. */
private fun maskedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x7f).toChar()
  }
  return chars
}

/** Reverses the position-dependent XOR masking of [chars] for the given [key]. */
private fun unmask(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 107
      1 -> 14
      2 -> 83
      3 -> 5
      4 -> 32
      5 -> 26
      else -> 127
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
