package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Self-update of the program.
 */
interface UpdateManager {
    val status: StateFlow<UpdateInfo>

    suspend fun update(automaticUpdate: Boolean)

    fun hasUpdate(): Boolean
}
