/*
 * Decides whether a newer build of the application itself is available, and installs and launches
 * it. The init collectors rerun checkUpdateStatus whenever the remote feed, the settings or the
 * local items change; that method replaces myDecision and publishes an UpdateInfo through state
 * only when the model differs. update and installFeedjetItem both lead to updateToItem, which
 * waits until no pending actions remain, sets myIsLocked so that the published status reports a
 * running update, and installs the build. If the install succeeds, onUpdateInstalled starts the
 * new build with arguments and then exits the current process.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus.Counters.ToolAction
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class UpdateManagerImpl(
  val remote: RemoteApplicationsAccess,
  private val locals: LocalApplications,
  private val localsFeed: LocalApplicationsFeed,
  private val notifications: Notifications,
  private val progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  private val settingsManager: SettingsManager,
  private val capabilities: Capabilities,
  private val statisticsManager: StatisticsManagerImpl,
  private val localFilter: UpdateManagerLocalApplicationsFilter,
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManager,
  private val commandLine: CommandLine,
  private val storageManager: StorageManagerImpl,
) : UpdateManager, RemoteFeedItemInstallHandler {

  /**
   * Replaced as a whole by each checkUpdateStatus; a null nextUpdate means no update is offered,
   * and model is the status that gets published.
   */
  private var myDecision = UpdateManagerDecision(false, null, UpdateInfo())
  /**
   * True only inside updateToItem's locked block; currentStatus copies it into updateRunning.
   */
  private val myIsLocked = AtomicBoolean(false)

  private val state = MutableStateFlow(UpdateInfo())

  /**
   * Each dependency must also implement CoroutineScope, or the cast throws during construction.
   * The remote feed and local items use collectLatest, so a newer value cancels an unfinished
   * check, while the settings collector handles each value in turn.
   */
  init {
    (uiGlobalState as CoroutineScope).launch { remote.remoteFeed.collectLatest { checkUpdateStatus() } }
    (settingsManager as CoroutineScope).launch { settingsManager.settings.collect { checkUpdateStatus() } }
    (locals as CoroutineScope).launch { locals.localItems.collectLatest { checkUpdateStatus() } }
  }

  /**
   * myDecision is read again after hasUpdate because the collectors may have replaced it in
   * between; the error is shown only for manual updates.
   */
  override suspend fun update(automaticUpdate: Boolean) {
    if (!hasUpdate()) return

    val update = myDecision.nextUpdate
    if (update == null) {
      Logger.debug(strings[43])
      if (!automaticUpdate) {
        notifications.showErrorMessage(i18n.tr(strings[48]))
      }
      return
    }

    updateToItem(update, automaticUpdate)
  }

  /**
   * For example, while an install runs, a model whose updateRunning is false is returned as a copy
   * with updateRunning true.
   */
  private fun currentStatus(): UpdateInfo {
    val model = myDecision.model
    return model.copy(updateRunning = myIsLocked.get())
  }

  override fun hasUpdate(): Boolean = myDecision.nextUpdate != null

  override fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean {
    return isSelf(item.applicationType)
  }

  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
    updateToItem(feedItem)
  }

  /**
   * The progress is closed in finally, so it ends whether install succeeds, is canceled or fails.
   * A canceled progress is logged with its own result and no message, while any other failure is
   * logged differently and also shown to the user.
   */
  private suspend fun install(item: RemoteFeedItem, automaticUpdate: Boolean) {
    val progress = progressManager.createProgress(i18n.tr(strings[26]), ActionProgress.ProgressType.INDETERMINATE)
    val buildsDir = localsFeed.getChannelDir(strings[53], strings[1])
    val channel = LocalChannel(false, buildsDir, TOOLBOX_SELF_APPLICATION_TYPE, TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL, true)

    logUpdateSelf(strings[28], progress.id, item.build, null, automaticUpdate)

    try {
      val feedItem = InstallItem(channel, item, null)
      val (installed, _) = locals.install(feedItem, channel, progress, emptyList())
      onUpdateInstalled(installed, automaticUpdate)
    } catch (e: Throwable) {
      Logger.error(e, strings[36] + item.version + strings[29])
      if (progress.state.value.isCanceled) {
        logUpdateSelf(strings[13], progress.id, item.build, strings[10], automaticUpdate)
      } else {
        logUpdateSelf(strings[12], progress.id, item.build, strings[44], automaticUpdate)
        notifications.showErrorMessage(i18n.tr(strings[49]))
      }
    } finally {
      progress.close()
    }
  }

  /**
   * Items whose type fails isSelf are rejected with an error before any lock is taken; feed
   * installs default to a manual update.
   */
  private suspend fun updateToItem(item: RemoteFeedItem, automaticUpdate: Boolean = false) {
    val feedjetItemType = item.applicationType
    if (!isSelf(feedjetItemType)) {
      return notifications.showErrorMessage(i18n.tr(strings[5]))
    }

    Logger.info(strings[38] + item)
    pendingActions.waitNoPendingActionsAndLockAll {
      Logger.info(UpdateToItemStrings.strings[1])
      try {
        // Emitting before and after the install lets observers see updateRunning switch to true
        // and back, and finally clears the flag even if install throws.
        myIsLocked.set(true)
        state.emit(currentStatus())
        install(item, automaticUpdate)
      } finally {
        myIsLocked.set(false)
        state.emit(currentStatus())
      }
    }
  }

  /**
   * A null from locals.run means the installed item has nothing to run, so the user is told and
   * this process keeps running.
   */
  private suspend fun onUpdateInstalled(localItem: LocalFeedItem, automaticUpdate: Boolean) {
    Logger.debug(strings[46])
    val action = locals.run(localItem)

    if (action == null) {
      Logger.debug(strings[27] + localItem + strings[42])
      notifications.showErrorMessage(i18n.tr(strings[19], localItem.feedItem.presentableFullNameAndVersion))
      return
    }

    // The start arguments always carry the current process id; macOS adds the canonical
    // application directory, debug mode adds one flag, and a hidden window adds another.
    val args = mutableListOf(strings[33], strings[54], pid.toString())
    if (OS.isMac) {
      val jetbrainsDir = StandardPaths.applicationDir
      Logger.info(strings[40] + jetbrainsDir)
      args.add(strings[47])
      args.add(jetbrainsDir.canonicalPath)
    }

    if (commandLine.isDebug) {
      args.add(strings[35])
    }

    if (!uiGlobalState.isWindowShown) {
      args.add(strings[25])
    }

    try {
      action.start(args)
      Logger.info(strings[24])
      // A shown window is disposed and then given 1000 ms before exitGracefully. If start throws,
      // the error is reported and no exit happens.
      if (uiGlobalState.isWindowShown) {
        uiGlobalState.hideAndDisposeWindow()
        delay(1000)
      }

      exitGracefully(statisticsManager)
    } catch (e: Throwable) {
      Logger.info(e, strings[39] + e.message)
      notifications.showErrorMessage(i18n.tr(strings[41]))
    }
  }

  private val pid: Long
    get() = ProcessHandle.current().pid()

  /**
   * Status is emitted only when the model compares unequal, so the updateRunning changes are
   * published by updateToItem instead.
   */
  internal suspend fun checkUpdateStatus() {
    val oldStatus = myDecision.model
    myDecision = localFilter.compute()
    val newStatus = myDecision.model
    if (oldStatus != newStatus) {
      val current = currentStatus()
      reportOfIncompatibilities(current)
      state.emit(current)
    }
  }

  /**
   * The snackbar runs in GlobalScope so this check does not wait for it. The version is stored
   * only when showSnackbar returns true, so the same version is offered again until then;
   * latestVersion is assumed non-null whenever issues exist.
   */
  private suspend fun reportOfIncompatibilities(status: UpdateInfo) {
    if (status.compatibilityIssues.isNotEmpty()) {
      Logger.info(strings[37] + status.compatibilityIssues.joinToString())
      val lastVisitedVersion = storageManager.storage.value.compatibilityIssuesVersion
      if (lastVisitedVersion != status.latestVersion) {
        GlobalScope.launch {
          val snackbar = SnackbarInfo.incompatibleUpdate(status.latestVersion!!, status.compatibilityIssues)
          if (snackbarManager.showSnackbar(snackbar) == true) {
            storageManager.storage.update {
              it.copy(compatibilityIssuesVersion = status.latestVersion)
            }
          }
        }
      }
    }
  }

  /**
   * Records one ToolAction.update event tying the stage and result to the progress id and the
   * target build.
   */
  private fun logUpdateSelf(
    stage: String,
    id: Int,
    build: String,
    result: String? = null,
    isAutoUpdate: Boolean = false,
  ) {
    statisticsManager.logger.logVararg(ToolAction.update) {
      this.id = id
      this.stage = stage
      this.isAutoUpdate = isAutoUpdate
      this.to = build
      this.result = result
    }
  }

  override val status: StateFlow<UpdateInfo> = state.asStateFlow()

  private object UpdateToItemStrings {
    val strings = decodeTable("", 47, 37, intArrayOf(39, 122, 68, 5, 114, 16, 18))
  }

  companion object {
    private val STRING_MASKS = intArrayOf(124, 19, 101, 84, 45, 95, 83)

    private val strings: Array<String> =
      (decodeTable("", 11, 51, STRING_MASKS) + decodeTable("", 7, 115, STRING_MASKS)).toTypedArray()

    @JvmField
    val TOOLBOX_SELF_APPLICATION_TYPE: String = strings[21]

    @JvmField
    val TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL: String = strings[9]

    private val selfStrings = decodeTable("", 15, 83, intArrayOf(31, 53, 73, 64, 52, 16, 2))

    fun isSelf(applicationType: String): Boolean = applicationType == selfStrings[1]

    // Splits the encoded text into entries, each prefixed by its length character, and decodes every entry
    private fun decodeTable(encoded: String, firstLength: Int, key: Int, masks: IntArray): List<String> {
      val result = ArrayList<String>()
      // Trace with firstLength 3: the entry is taken from chars 0 to 3, the char at 3 gives the
      // next length, and that entry starts at 4.
      var length = firstLength
      var index = -1
      while (true) {
        index++
        result.add(decode(key, encoded.substring(index, index + length), masks))
        index += length
        if (index >= encoded.length) break
        length = encoded[index].code
      }
      return result
    }

    /**
     * Each char is XORed with key xor masks[index % 7], so the masks repeat every seven positions,
     * for example index 8 uses masks[1]; interning makes equal results share one instance.
     */
    private fun decode(key: Int, encoded: String, masks: IntArray): String {
      val chars = encoded.toCharArray()
      // single-character entries get the last mask applied once more
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor masks[6]).toChar()
      }
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
