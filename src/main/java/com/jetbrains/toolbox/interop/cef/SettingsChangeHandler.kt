/*
 * Applies one settings change, given the old and new snapshots. First, four components are told
 * about the change unconditionally. Then application-level actions run, each only when a specific
 * value differs. osIntegrationManager and localFeed receive the settings manager instead of the
 * snapshots. statisticsManager gets the new snapshot first, unlike projectsManager.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.getApplicationInstallDirectory
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl

internal class SettingsChangeHandler(
    private val projectsManager: ProjectsManagerImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl,
    private val selfSettingsManager: SettingsManagerImpl,
    private val statisticsManager: StatisticsManagerImpl,
    private val localFeed: LocalApplicationsFeed,
    private val locals: LocalApplications,
    private val applicationManager: ApplicationManagerImpl,
) {

    suspend fun handle(old: SelfSettings, new: SelfSettings) {
        // These notifications run in sequence before any refresh is scheduled, so each component
        // has seen the change by then.
        projectsManager.onSettingsChange(old, new)
        osIntegrationManager.onSettingsChange(selfSettingsManager)
        statisticsManager.onSettingsChange(new, old)
        localFeed.onSettingsChange(selfSettingsManager, locals)

        // Refresh only if one of the following changes: installation location, ordering, shell script availability, UI language
        if (
            old.getApplicationInstallDirectory() != new.getApplicationInstallDirectory()
            || old.ordering != new.ordering
            || old.shellScripts.enabled != new.shellScripts.enabled
            || old.ui.language != new.ui.language
        ) {
            // Other changes, such as the auto-update flag or channel history, do not schedule this
            // refresh.
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)
        }

        if (old.tools.updateAllAutomatically != new.tools.updateAllAutomatically) {
            // The new value is passed only when the flag actually flips.
            applicationManager.setAutoUpdateAllTools(new.tools.updateAllAutomatically)
        }

        // Purging happens only on a transition to 1. For example, 3 → 1 purges, while 1 → 1 and 1
        // → 3 do not.
        if (new.channelHistory != old.channelHistory && new.channelHistory == 1) {
            applicationManager.purgeOldVersions(true)
        }
    }
}
