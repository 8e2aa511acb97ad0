package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.fus.FusFieldDescriptions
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

    /**
     * Logs an event of the app settings screen.
     */
    fun logUIEvent(event: (FusFieldDescriptions.UISettings) -> Unit)

    /**
     * Logs an action on a tool of the what's-new screen.
     */
    fun uiToolAction(action: (FusFieldDescriptions.UIToolAction) -> Unit)

    /**
     * Report a click on connecting the service with the given FUS id.
     */
    fun reportConnectClicked(service: String)

    /**
     * Report the end of connecting a service.
     */
    fun reportConnectFinished(success: Boolean, failureReason: Throwable? = null)

    /**
     * Report a click on disconnecting the service with the given FUS id.
     */
    fun reportDisconnectRequestClicked(service: String)

    /**
     * Report the confirmation of disconnecting the service with the given FUS id.
     */
    fun reportDisconnectConfirmClicked(service: String)

    /**
     * Report the user's answer to the services onboarding.
     */
    fun reportOnboardingFeedback(accepted: Boolean)
}
