/*
 * Records install, update and rollback events for local applications into the per-channel history
 * kept by the history holder, and clears a channel's history when its app is removed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

class LocalApplicationsActiveHandler(
    private val settings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder,
) {

    fun onAppInstalled(item: LocalFeedItem) {
        historyHolder.getHistory(item.channel).addHistoryEntry(item, HistoryAction.Install)
    }

    fun onAppRemoved(item: LocalFeedItem) {
        // Removal deletes the channel's whole history instead of adding an entry to it.
        historyHolder.deleteEntry(item.channel)
    }

    fun onAppUpdate(newActiveItem: LocalFeedItem) {
        historyHolder.getHistory(newActiveItem.channel)
            .addHistoryEntry(newActiveItem, HistoryAction.Update)
    }

    /**
     * The entry records rollbackTo under its own channel: the default instant rollback logs
     * Rollback, otherwise the action is logged as Downgrade.
     */
    fun onAppRollback(rollbackFrom: LocalFeedItem, rollbackTo: LocalFeedItem, instant: Boolean = true) {
        historyHolder.getHistory(rollbackTo.channel).addHistoryEntry(
            rollbackTo,
            if (instant) HistoryAction.Rollback else HistoryAction.Downgrade
        )
    }

}
