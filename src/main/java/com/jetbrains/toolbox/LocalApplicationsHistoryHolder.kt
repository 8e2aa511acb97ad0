/*
 * Caches one ApplicationHistory per channel directory, backed by a history file in that directory,
 * with synchronized access.
 */
package com.jetbrains.toolbox

import java.io.File

class LocalApplicationsHistoryHolder {
    private val histories = mutableMapOf<File, ApplicationHistory>()

    @Synchronized
    fun getHistory(channel: LocalChannel): ApplicationHistory =
        histories.getOrPut(channel.channelDirectory) {
            ApplicationHistoryImpl(File(channel.channelDirectory, HISTORY_FILE_NAME))
        }

    @Synchronized
    fun deleteEntry(channel: LocalChannel) {
        // Drops only the cached object; the next getHistory builds a new one over the same file.
        histories.remove(channel.channelDirectory)
    }

    private companion object {
        const val HISTORY_FILE_NAME = ".history.json"
    }
}
