/*
 * Implements Notifications by writing info and error messages to the tinylog logger, and accepts
 * and discards update counts and progress.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingNotifications : Notifications {

    override suspend fun showInfoMessage(message: String) {
        Logger.info(message)
    }

    override suspend fun showErrorMessage(message: String) {
        Logger.error(message)
    }

    override fun setUpdatesCount(count: Long) = Unit

    override fun setProgress(progress: ProgressData) = Unit
}
