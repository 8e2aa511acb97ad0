package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager

/**
 * Usage statistics: records the program's events and states in the event log and sends them when allowed.
 */
interface JetBrainsAnalytics {
    /** The file the recorded events are written to. */
    val logFilePath: String

    /** Whether events are recorded. */
    val enabled: Boolean

    val logger: FeatureUsageLogger

    suspend fun flushEventLogFile()

    suspend fun enable(enabled: Boolean)

    /** Sends what was recorded now, not at the next period. */
    suspend fun forceSend()

    /** Records the settings that changed from [oldSettings] to [newSettings], or all of them where [forced]. */
    fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean)

    fun addServiceState(serviceManager: ServiceManager)

    fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)

    fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

    fun logPerformance(cpuOnly: Boolean, onQuit: Boolean)

    fun addUserStates(accountManager: AccountManager)
}
