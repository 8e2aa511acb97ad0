package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * A source of projects that the projects list shows.
 */
interface ProjectSource {
    /**
     * The projects that this source currently knows.
     */
    val projects: StateFlow<List<Project>>

    /**
     * Looks for projects again now.
     */
    fun forcedSearch()
}
