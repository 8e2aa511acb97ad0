/*
 * Supplies the current project list as a state flow and can be asked to search again immediately.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface ProjectSource {
    val projects: StateFlow<List<Project>>

    fun forcedSearch()
}
