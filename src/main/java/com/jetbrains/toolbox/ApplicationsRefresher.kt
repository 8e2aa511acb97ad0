/*
 * Refreshes the application list on demand or on a schedule, fetching feeds at most once per 300
 * seconds unless the reason forces a fresh fetch. scheduleApplicationsListRefresh either only
 * rebuilds the model through the model updater, or publishes a busy status, fetches remote then
 * local feeds and rebuilds the model. For user requests it also shows a notification about
 * available updates. The companion builds the message table those notifications read by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.StorageManager
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ApplicationsRefresher(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val modelUpdater: ModelUpdater,
    private val modelHolder: ApplicationManagerModelHolder,
    private val storageManager: StorageManager,
    private val updateManager: UpdateManager,
    private val notifications: Notifications,
    private val spaceAccountProvider: SpaceAccountProvider,
    private val timeProvider: TimeProvider = TimeProvider(),
) {
    /**
     * Holds the busy flag and the reason of the refresh in progress; exposed read-only, so only
     * this class changes it.
     */
    private val _checkingForUpdates = MutableStateFlow(CheckingForUpdatesStatus.Idle)
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
        get() = _checkingForUpdates.asStateFlow()

    /**
     * Set at construction, so a non-forced reason in the first 300 seconds never fetches feeds.
     */
    private var myLastFeedRefresh: Instant = timeProvider.instantNow()

    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        // Throttle window: a refresh at 10:00:00 gives 10:05:00, so a SCHEDULED_UPDATE at 10:03
        // skips the fetch.
        val nextFeedRefresh = myLastFeedRefresh.plusSeconds(300L)
        if (reason !in listOf(
                ModelUpdateReason.CONFIG_CHANGED,
                ModelUpdateReason.USER_REQUEST,
                ModelUpdateReason.LOGGED_IN,
                ModelUpdateReason.INSTALL_VIA_LINK
            ) && timeProvider.instantNow().isBefore(nextFeedRefresh)
        ) {
            // The feed was refreshed recently: only rebuild the model from what is already known
            if (reason !in listOf(ModelUpdateReason.WINDOW_SHOWN, ModelUpdateReason.SCHEDULED_UPDATE)) {
                // Inside the window, WINDOW_SHOWN and SCHEDULED_UPDATE do nothing at all, while
                // other non-forced reasons still rebuild the model.
                modelUpdater.doExplicitRequest(reason)
            }
            return
        }
        _checkingForUpdates.value = CheckingForUpdatesStatus(true, reason)
        if (reason in listOf(
                ModelUpdateReason.USER_REQUEST,
                ModelUpdateReason.WINDOW_SHOWN,
                ModelUpdateReason.INSTALL_VIA_LINK
            )
        ) {
            // For these reasons the stored last-check time is cleared before fetching.
            storageManager.storage.update { it.copy(lastUpdateCheckTime = 0L) }
        }
        try {
            // Stamped before the fetch, so a fetch that throws still starts a new throttle window.
            myLastFeedRefresh = timeProvider.instantNow()
            remotes.updateRemoteFeed()
            locals.updateLocalFeed()
            modelUpdater.doExplicitRequest(reason)
            if (reason == ModelUpdateReason.USER_REQUEST) {
                // Waits 500 ms before reading the model holder's current value.
                delay(500L)
                val model = modelHolder.model.value
                val defaultUpdatesCount = model.defaultUpdatesCount
                // A positive count picks the plural form and fills in the count, e.g. 3 gives the
                // text for three. Otherwise a second text is used when local entries exist and the
                // update manager reports an update, and a third text in all other cases.
                val message = if (defaultUpdatesCount > 0) {
                    i18n.trn(STRINGS[7], STRINGS[10], defaultUpdatesCount.toLong(), defaultUpdatesCount)
                } else if (model.localEntries.isNotEmpty() && updateManager.hasUpdate()) {
                    i18n.tr(STRINGS[14])
                } else {
                    i18n.tr(STRINGS[13])
                }
                notifications.showInfoMessage(message)
                spaceAccountProvider.updateOrganizationDetails()
            }
        } finally {
            // Runs on success or exception, so checkingForUpdates returns to Idle.
            _checkingForUpdates.value = CheckingForUpdatesStatus.Idle
        }
    }

    fun scheduleRefresh(scheduler: BackgroundTaskScheduler) {
        // Each run counts as SCHEDULED_UPDATE, so inside the window it neither fetches nor
        // rebuilds.
        scheduler.schedule { scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE) }
    }

    companion object {
        // Message texts, decoded once when the class is loaded
        private val STRINGS: Array<String> = run {
            // Fifteen slots; the second unpack continues at the index the first returns.
            val result = arrayOfNulls<String>(15)
            val count = unpack("", 7, 91, result, 0)
            unpack("", 21, 71, result, count)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Splits a packed string into length-prefixed chunks and decodes each one into out, starting at start
        private fun unpack(packed: String, firstLength: Int, seed: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // The first chunk length is given. Each later length is the code of the character
                // right after the previous chunk, and that character is skipped.
                out[count++] = xorDecode(seed, toChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x47 before the common decode.
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun xorDecode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key cycles over seven values by position and is XORed with the per-call
                // seed, so position 7 reuses position 0's key.
                val key = when (index % 7) {
                    0 -> 88
                    1 -> 45
                    2 -> 66
                    3 -> 122
                    4 -> 62
                    5 -> 123
                    else -> 71
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            // Interned so equal texts share one instance.
            return String(chars).intern()
        }
    }
}
