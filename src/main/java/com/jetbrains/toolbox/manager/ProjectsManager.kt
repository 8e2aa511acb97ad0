/*
 * Contract pairing an observable list of project entries with a suspending refresh operation.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.flow.StateFlow

interface ProjectsManager {
    val state: StateFlow<List<ApplicationManagerModelProjectEntry>>

    suspend fun refresh()
}
