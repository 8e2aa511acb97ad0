/*
 * Declares the analytics contract: a feature-usage logger with its log file path, an on/off
 * switch, suspending flush and forced send, and recorders that capture settings changes, service,
 * tool, project and user state, and performance samples.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager

interface JetBrainsAnalytics {
    val logFilePath: String

    val enabled: Boolean

    val logger: FeatureUsageLogger

    suspend fun flushEventLogFile()

    suspend fun enable(enabled: Boolean)

    suspend fun forceSend()

    /**
     * Both the new and the old settings are passed, so an implementation can compare them; forced
     * is passed through as given.
     */
    fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean)

    fun addServiceState(serviceManager: ServiceManager)

    fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)

    fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

    fun logPerformance(cpuOnly: Boolean, onQuit: Boolean)

    fun addUserStates(accountManager: AccountManager)
}
