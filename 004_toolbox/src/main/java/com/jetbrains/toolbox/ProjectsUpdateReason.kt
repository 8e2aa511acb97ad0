package com.jetbrains.toolbox

/**
 * Why the projects are searched again.
 */
enum class ProjectsUpdateReason {
    FORCED_UPDATE,
    LOCAL_ENTRIES_CHANGED,
    PROJECTS_SETTINGS_CHANGED,
}
