/*
 * Builds callbacks that fill project-count fields of usage-statistics records from project entry
 * lists. The remote builder wraps its list in a class instance. The local builder is a plain
 * lambda that reads the hidden-project set from settings when it runs, not when it is built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class AddProjectsStatusesLambda(
    private val remoteEntries: List<ApplicationManagerModelProjectEntry>,
) : Function1<FusFieldDescriptions.Projects, Unit> {
    override fun invoke(fusProjects: FusFieldDescriptions.Projects) {
        fusProjects.all = remoteEntries.count()
        // Only entries whose project type is Space are counted here, so five entries with two
        // Space projects give all = 5 and space = 2.
        fusProjects.space = remoteEntries.count { it.project.type == ProjectType.Space }
    }
}

internal fun remoteProjectCountBuilder(
    remoteEntries: List<ApplicationManagerModelProjectEntry>,
): (FusFieldDescriptions.Projects) -> Unit = AddProjectsStatusesLambda(remoteEntries)

// Local projects: all of them, the favorite ones, and the ones hidden in the settings.
internal fun localProjectCountBuilder(
    localEntries: List<ApplicationManagerModelProjectEntry>,
    settingsManager: SettingsManager,
): (FusFieldDescriptions.LocalProjects) -> Unit = { fusProjects ->
    fusProjects.all = localEntries.count()
    fusProjects.favorite = localEntries.count { it.project.favorite }
    fusProjects.hidden = settingsManager.settings.value.hiddenProjects.size
}
