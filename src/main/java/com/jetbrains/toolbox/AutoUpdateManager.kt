package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.i18n
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Manages the automatic updates of the application.
 * If enabled, it will install all available updates on the local entries.
 * If a global option is enabled it will install an update for the Toolbox App
 */
class AutoUpdateManager(
  private val updateManager: UpdateManagerImpl,
  private val selfSettings: SettingsManager,
  private val applicationManager: ApplicationManagerImpl,
  private val progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  private val modelHolder: ApplicationManagerModelHolder,
  private val isUnrestrictedConnection: () -> Boolean
) : CoroutineScope {

  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.IO

  init {
    launch {
      modelHolder.model.collectLatest { model ->
        // nothing to do when neither the self update nor any local entry wants to be updated automatically
        if ((Build.isSNAPSHOT || !updateManager.hasUpdate() || !(selfSettings.settings.value).update.installAutomatically) &&
          !model.localEntries.any { it.hasAutoUpdate() }) return@collectLatest

        if (isUnrestrictedConnection()) {
          doAutoUpdate(modelHolder.model.value)
        } else {
          Logger.info(ModelTexts[0])
        }
      }
    }
  }

  private fun doAutoUpdate(model: ApplicationManagerModel) {
    if (!Build.isSNAPSHOT &&
      updateManager.hasUpdate() &&
      (selfSettings.settings.value).update.installAutomatically
    ) {
      launch { updateManager.update(true) }
      return
    }

    val localEntries = model.localEntries
    localEntries.forEach { localEntry ->
      if (!localEntry.hasAutoUpdate()) return@forEach

      val updateItem = localEntry.getDefaultUpdateItem() ?: return@forEach
      val localItem = localEntry.localItem
      val fullNameWithVersion = localItem.feedItem.presentableFullNameAndVersion

      launch {
        Logger.info(ProgressTexts[1] + fullNameWithVersion + ProgressTexts[3] + localItem.channelId)
        val progress = progressManager.createProgress(i18n.tr(ProgressTexts[2]), ActionProgress.ProgressType.INDETERMINATE, true)
        progress.use {
          val pendingItem = pendingActions.subscribe(localItem, progress)
          if (pendingItem == null) {
            Logger.error(ProgressTexts[5] + fullNameWithVersion + ProgressTexts[4])
            return@use
          }

          applicationManager.updateApplication(localEntry, updateItem, pendingItem, true)
        }
      }
    }
  }

  private object ModelTexts {
    private val messages: Array<String?>

    init {
      val array = arrayOfNulls<String>(2)
      val concat = ""
      var count = 0
      var length = 62
      var index = 0
      // each chunk after the first is prefixed by its length
      while (true) {
        array[count++] = decodeText(43, 0x2e, intArrayOf(40, 33, 88, 42, 9, 1, 46), concat.substring(index, index + length))
        index += length
        if (index >= concat.length) break
        length = concat[index].code
        index++
      }
      messages = array
    }

    operator fun get(index: Int): String? = messages[index]
  }

  private object ProgressTexts {
    private val messages: Array<String?>

    init {
      val array = arrayOfNulls<String>(7)
      var concat = ""
      var count = 0
      var key = 101
      var length = 47
      var index = 0
      var lastSegment = false
      // two segments with their own keys; each chunk after the first of a segment is prefixed by its length
      while (true) {
        array[count++] = decodeText(key, 0x68, intArrayOf(51, 119, 124, 85, 70, 30, 104), concat.substring(index, index + length))
        index += length
        if (index < concat.length) {
          length = concat[index].code
          index++
          continue
        }
        if (lastSegment) break
        concat = ""
        key = 73
        length = 32
        index = 0
        lastSegment = true
      }
      messages = array
    }

    operator fun get(index: Int): String? = messages[index]
  }
}

private fun decodeText(key: Int, mask: Int, table: IntArray, chunk: String): String {
  val chars = chunk.toCharArray()
  // a single character is masked once more before the table pass
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor mask).toChar()
  }
  for (position in chars.indices) {
    chars[position] = (chars[position].code xor (key xor table[position % 7])).toChar()
  }
  return String(chars).intern()
}
