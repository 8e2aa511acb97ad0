package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo

interface SnackbarManager {
    /**
     * Shows the notification and suspends until it is closed; true when its action was chosen.
     */
    suspend fun showSnackbar(info: SnackbarInfo): Boolean
}
