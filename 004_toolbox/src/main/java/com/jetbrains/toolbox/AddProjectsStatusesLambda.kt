package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class AddProjectsStatusesLambda(
    private val remoteEntries: List<ApplicationManagerModelProjectEntry>,
) : Function1<FusFieldDescriptions.Projects, Unit> {
    override fun invoke(fusProjects: FusFieldDescriptions.Projects) {
        fusProjects.all = remoteEntries.count()
        fusProjects.space = remoteEntries.count { it.project.type == ProjectType.Space }
    }
}
