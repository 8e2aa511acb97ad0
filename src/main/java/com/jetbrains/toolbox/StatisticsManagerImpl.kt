/*
 * Feeds usage statistics to the analytics object and turns UI actions into counter events. On
 * construction it launches a loop on its own IO scope. The loop first switches collection on or
 * off from the current settings, then every PERIOD logs CPU performance, a heartbeat and states,
 * and sends in the background. The other methods forward reports straight to analytics or log
 * events through its logger.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.time.Duration
import kotlin.coroutines.CoroutineContext

class StatisticsManagerImpl(
    private val analytics: JetBrainsAnalyticsImpl,
    private val osIntegrationManager: OSIntegrationManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : StatisticsManager, CoroutineScope {

    override val logger: FeatureUsageLogger
        get() = analytics.logger

    init {
        launch {
            analytics.enable(analytics.settingsManager.settings.value.statistics.enabled)
            // A failure in one round is logged and the loop carries on; the delay sits outside the
            // try, so every round, failed or not, waits PERIOD.
            while (true) {
                try {
                    analytics.logPerformance(cpuOnly = true, onQuit = false)
                    analytics.heartbeat()
                    analytics.addStates()
                    analytics.backgroundSend()
                } catch (e: Throwable) {
                    Logger.warn(e)
                }
                delay(PERIOD.toMillis())
            }
        }
    }

    /**
     * Collection is switched only when the enabled flag changed, while settings states are
     * recorded on every call.
     */
    suspend fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
        if (newSettings.statistics.enabled != oldSettings.statistics.enabled) {
            analytics.enable(newSettings.statistics.enabled)
        }
        analytics.addSettingsStates(newSettings, oldSettings, false)
    }

    override suspend fun openEventLog() {
        // The log file is flushed before the OS integration is asked to open it at logFilePath.
        analytics.flushEventLogFile()
        osIntegrationManager.openEventLog(analytics.logFilePath)
    }

    override suspend fun forcedDumpJBAnalytics() {
        // Logs full performance, not only CPU, marked as on quit, then forces a send instead of
        // waiting for the background loop.
        analytics.logPerformance(cpuOnly = false, onQuit = true)
        analytics.forceSend()
    }

    override fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) =
        analytics.addProjectsStatuses(projectEntries)

    override fun reportServiceState(serviceManager: ServiceManager) = analytics.addServiceState(serviceManager)

    override fun reportUserStates(accountManager: AccountManager) = analytics.addUserStates(accountManager)

    /**
     * UI settings events go to the selfSettings counter and tool actions to the whatsNew counter.
     */
    override fun logUIEvent(event: (FusFieldDescriptions.UISettings) -> Unit) =
        logger.logVararg(Fus.Counters.UI.selfSettings, event)

    override fun uiToolAction(action: (FusFieldDescriptions.UIToolAction) -> Unit) =
        logger.logVararg(Fus.Counters.UI.whatsNew, action)

    /**
     * Connect maps to ADD, a disconnect request to REMOVE and a disconnect confirmation to OK;
     * connection results and onboarding feedback carry no service id.
     */
    override fun reportConnectClicked(service: String) = logServiceAction(FusEnums.UIAction.ADD, service)

    // A failed connection is recorded as cancelled; its cause goes only to the program's log.
    override fun reportConnectFinished(success: Boolean, failureReason: Throwable?) {
        if (!success && failureReason != null) {
            Logger.info(failureReason)
        }
        logServiceAction(if (success) FusEnums.UIAction.LOGIN else FusEnums.UIAction.CANCEL, null)
    }

    override fun reportDisconnectRequestClicked(service: String) = logServiceAction(FusEnums.UIAction.REMOVE, service)

    override fun reportDisconnectConfirmClicked(service: String) = logServiceAction(FusEnums.UIAction.OK, service)

    /**
     * Accepted feedback is logged as FEEDBACK, anything else as CLOSE.
     */
    override fun reportOnboardingFeedback(accepted: Boolean) =
        logServiceAction(if (accepted) FusEnums.UIAction.FEEDBACK else FusEnums.UIAction.CLOSE, null)

    /**
     * Every service action is logged under servicesActions as a mouse action from the services
     * tab.
     */
    private fun logServiceAction(uiAction: FusEnums.UIAction, serviceId: String?) =
        logger.logVararg(Fus.Counters.UI.servicesActions) {
            action = uiAction
            generator = FusEnums.UIGenerator.MOUSE
            source = FusEnums.UISource.SERVICE_TAB
            service = serviceId
        }

    private companion object {
        val PERIOD: Duration = Duration.ofMinutes(1)
    }
}
