/*
 * Reasons the project list is refreshed: a forced update, changed local entries or changed
 * settings.
 */
package com.jetbrains.toolbox

enum class ProjectsUpdateReason {
    FORCED_UPDATE,
    LOCAL_ENTRIES_CHANGED,
    PROJECTS_SETTINGS_CHANGED,
}
