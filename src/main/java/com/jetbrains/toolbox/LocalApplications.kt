/*
 * Keeps the lists of installed and detected applications as state flows and runs the install,
 * uninstall, build removal, cleanup and launch actions on them. updateLocalFeed reloads both
 * lists, and its first call releases the semaphore that awaitInitialDetection waits on.
 * allocNewChannel picks a free "ch-N" id for an application type and records the channel in
 * installingItems until its progress finishes. install then fills that channel's directory through
 * localFeed and reads back the resulting item. Channels from getChannel are cached by directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class LocalApplications(
  private val localFeed: LocalApplicationsFeed,
  private val detectedFeed: DetectedApplicationsFeed,
  private val downloadManager: DownloadManager,
  private val appSettings: ChannelSettingsManager,
  private val accountManager: AccountManager
) : LocalFeedItemsProvider, LocalChannelProvider, CoroutineScope {
  /**
   * Keyed by directory: the first getChannel call for a directory fixes that channel's detected
   * flag and ids, and later calls get the cached object even if they pass other arguments.
   */
  private val myLocalChannels = mutableMapOf<File, LocalChannel>()
  private val myLocalItems: MutableStateFlow<List<LocalFeedItem>> = MutableStateFlow(emptyList())
  override val localItems: StateFlow<List<LocalFeedItem>> = myLocalItems.asStateFlow()
  private val myDetectedItems: MutableStateFlow<List<LocalFeedItem>> = MutableStateFlow(emptyList())
  override val detectedItems: StateFlow<List<LocalFeedItem>> = myDetectedItems.asStateFlow()
  private val myInstallingItems: MutableStateFlow<Map<LocalChannel, RemoteFeedItem>> = MutableStateFlow(
    emptyMap()
  )
  override val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>> = myInstallingItems.asStateFlow()
  /**
   * One permit that starts already taken, so withPermit suspends until updateLocalFeed releases
   * it.
   */
  private val myFirstDetectionLock = Semaphore(1, 1)
  /**
   * A SupervisorJob means one failed launched child, such as an installing-item cleanup, does not
   * cancel the other children.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  suspend fun install(
    installItem: InstallItem,
    channel: LocalChannel,
    progress: ActionProgress,
    activationHandlers: List<ApplicationHandler>
  ): Pair<LocalFeedItem, PatchOutcome?> {
    val remoteItem = installItem.remoteItem
    val destDir = localFeed.getInstallDir(channel.channelId, remoteItem)
    if (!destDir.exists()) {
      Logger.info("creating installation destination directory: $destDir")
      destDir.mkdirs()
    }
    val feedDescriptionFile = LocalFeedItem.getFeedItemFile(destDir)
    val action = ApplicationInstallerAction(
      remoteItem,
      installItem.patches,
      destDir,
      feedDescriptionFile,
      progress,
      downloadManager,
      accountManager,
      activationHandlers
    )
    val result = action.start()
    // A FAILED outcome goes to errorResult with the action's error text, before localFeed is asked
    // to read the extracted files.
    if (result.details == InstallOutcome.FAILED) errorResult(result.errorString)
    // at this point the installation files are extracted to the destDir directory
    val item = try {
      // Any failure here is rethrown through errorResult with a message, with the original
      // throwable passed along.
      localFeed.refreshItem(channel, destDir, remoteItem)
    } catch (t: Throwable) {
      errorResult("Failed to finish installation: ${t.message}", t)
    }
    return item to result.patchDetails
  }

  suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
    Logger.info("uninstalling application: $item")
    ApplicationUninstallAction(item, progress).start()
  }

  suspend fun removeBuild(
    item: LocalFeedItem,
    progress: ActionProgress,
    beforeRemove: suspend () -> Unit = {}
  ) {
    Logger.info("removing application build: $item")
    ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
  }

  suspend fun cleanUp(
    items: List<LocalFeedItem>,
    progress: ActionProgress,
    latestDirs: List<File>,
    beforeRemove: suspend (LocalFeedItem) -> Unit
  ) {
    ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress).start()
  }

  /**
   * Only builds the run action with the channel settings; it does not start it.
   */
  fun run(item: LocalFeedItem) = ApplicationRunAction(item, appSettings)

  override fun getChannel(
    dir: File,
    applicationId: String,
    channelId: String,
    detected: Boolean
  ): LocalChannel {
    return myLocalChannels.computeIfAbsent(dir) {
      LocalChannel(detected, dir, applicationId, channelId, false)
    }
  }

  fun updateLocalFeed() {
    Logger.debug("updating local feed")
    try {
      // Sorted first so deepEquals compares lists in the same order; when the contents match,
      // keeping the current list stops the flow from emitting again.
      val newItems = localFeed.fetchLocalItems(this).sortedWith(LocalFeedItem.compareByVersion)
      myLocalItems.update { if (newItems.deepEquals(it)) it else newItems }
    } catch (t: Throwable) {
      Logger.error(t, "failed to update local feed")
    }

    // let awaitInitialDetection() proceed once the first local feed update is done
    if (myFirstDetectionLock.availablePermits == 0) {
      try {
        myFirstDetectionLock.release()
      } catch (_: IllegalStateException) {
      }
    }

    try {
      // ignore detected applications which are already installed
      val ignoreSet = detectedFeed.detectedItems(this).filter {
        // On macOS, an item also counts as installed when an .info.json exists in the parent
        // directory of its applicationDir.
        !it.getFeedItemFile().exists() && !(OS.isMac && (it.applicationDir.parentFile / ".info.json").exists())
      }.sortedWith(LocalFeedItem.compareByVersion)

      myDetectedItems.update { if (ignoreSet.deepEquals(it)) it else ignoreSet }
    } catch (t: Throwable) {
      Logger.error(t, "failed to update detected feed")
    }
  }

  fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
    val applicationType = item.remoteItem.applicationType
    val localChannelsForSelectedApplication = localItems.value.filter { it.feedItem.applicationType == applicationType }
    val usedIds = localChannelsForSelectedApplication.map { it.channelId }.toSet()
    // The range is inclusive, so ids ch-0 to ch-64 are tried in order. For example, with ch-0 and
    // ch-1 installed and ch-2 being installed, ch-3 is chosen.
    for (i in 0..64) {
      val proposedId = "ch-$i"
      if (!usedIds.contains(proposedId)) {
        // Ids held by installs still in progress are not yet in localItems, so they are skipped
        // here to avoid giving two installs the same directory.
        if (myInstallingItems.value.keys.any {
            it.applicationType == item.remoteItem.applicationType && it.channelId == proposedId
          }) {
          continue
        }
        val tempChannelDirectory = localFeed.getChannelDir(applicationType, proposedId)
        tempChannelDirectory.mkdirs()
        val localChannel =
          LocalChannel(false, tempChannelDirectory, applicationType, proposedId, true)
        myInstallingItems.update { it.plus(localChannel to item.remoteItem) }
        // The reservation is dropped only once the caller's progress reports finish, whatever the
        // outcome.
        launch {
          progress.awaitFinish()
          myInstallingItems.update { it.minus(localChannel) }
        }
        // The directory was created above and may hold files left from an earlier attempt, so it
        // is emptied before install writes to it.
        cleanupOldChannel(localChannel)

        return localChannel
      }
    }

    Logger.error("Failed to allocate a channel for: ${item.toDebugString()}; channels already in use: $usedIds")
    // Reached only when all 65 ids are in use or reserved for this application type.
    throw Exception("Failed to allocate channel")
  }

  companion object {
    fun cleanupOldChannel(channel: LocalChannel) {
      val dir = channel.channelDirectory
      // remove any left-over files/directories in a non-empty channel directory
      val channelDir = dir
      // If list() returns null, the directory is treated as empty and left alone.
      if (channelDir.exists() && channelDir.isDirectory && channelDir.list()?.isNotEmpty() == true) {
        removeDirectoryRecursive(channelDir)
      }
    }
  }

  suspend fun awaitInitialDetection() {
    // Taking and returning the permit leaves it free, so every later caller passes at once.
    myFirstDetectionLock.withPermit {
      // do nothing, just get the lock
    }
  }

  override fun isInstalling(channel: LocalChannel): Boolean {
    // Matching is by directory rather than by channel object, so a channel cached by getChannel
    // matches an allocated channel for the same directory.
    return channel.channelDirectory in myInstallingItems.value.keys.map { it.channelDirectory }
  }
}
