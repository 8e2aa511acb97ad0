package com.jetbrains.toolbox

import java.io.File

/**
 * Hands out the install history of each channel.
 */
class LocalApplicationsHistoryHolder {
    private val histories = mutableMapOf<File, ApplicationHistory>()

    @Synchronized
    fun getHistory(channel: LocalChannel): ApplicationHistory =
        histories.getOrPut(channel.channelDirectory) {
            ApplicationHistoryImpl(File(channel.channelDirectory, HISTORY_FILE_NAME))
        }

    /**
     * Forgets the history of a removed channel; it is read again from disk when asked for.
     */
    @Synchronized
    fun deleteEntry(channel: LocalChannel) {
        histories.remove(channel.channelDirectory)
    }

    private companion object {
        const val HISTORY_FILE_NAME = ".history.json"
    }
}
