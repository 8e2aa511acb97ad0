package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.CoroutineScope

/**
 * Tracks statistics.
 */
interface StatisticsManager : CoroutineScope{

    /**
     * Opens the event log.
     */
    suspend fun openEventLog()

    /**
     * Forces a dump of the pending JB analytics events.
     */
    suspend fun forcedDumpJBAnalytics()

    /**
     * Gets instance of `FeatureUsageLogger`.
     */
    val logger: FeatureUsageLogger

    /**
     * Report the statuses of the given projects.
     */
    fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

    /**
     * Report state of the connected remote services.
     */
    fun reportServiceState(serviceManager: ServiceManager)

    /**
     * Report logged-in state of the accounts.
     */
    fun reportUserStates(accountManager: AccountManager)
}
