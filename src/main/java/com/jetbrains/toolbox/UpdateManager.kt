/*
 * Publishes update status as a state flow, and runs or checks updates.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface UpdateManager {
    val status: StateFlow<UpdateInfo>

    suspend fun update(automaticUpdate: Boolean)

    fun hasUpdate(): Boolean
}
