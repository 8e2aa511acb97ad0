/*
 * Connects settings changes to their effects. observe builds one SettingsChangeHandler from the
 * same managers this class receives, then registers that handler's handle method through onChange
 * on the settings manager's current settings. From then on, the handler decides what each change
 * triggers.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.util.onChange

internal class SettingsObserver(
    private val selfSettingsManager: SettingsManagerImpl,
    private val projectsManager: ProjectsManagerImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl,
    private val statisticsManager: StatisticsManagerImpl,
    private val localFeed: LocalApplicationsFeed,
    private val locals: LocalApplications,
    private val applicationManager: ApplicationManagerImpl,
) {
    suspend fun observe() {
        val settings = selfSettingsManager.settings
        // selfSettingsManager is passed along so the handler can give the settings manager itself
        // to the components that take it.
        val settingsChangeHandler = SettingsChangeHandler(
            projectsManager = projectsManager,
            osIntegrationManager = osIntegrationManager,
            selfSettingsManager = selfSettingsManager,
            statisticsManager = statisticsManager,
            localFeed = localFeed,
            locals = locals,
            applicationManager = applicationManager,
        )
        // handle takes the old and new snapshots, so the registered callback has both to compare.
        settings.onChange(settingsChangeHandler::handle)
    }
}
