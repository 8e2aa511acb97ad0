/*
 * Declares a snackbar that suspends until the user answers and then reports the outcome as a
 * Boolean.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo

interface SnackbarManager {
    suspend fun showSnackbar(info: SnackbarInfo): Boolean
}
