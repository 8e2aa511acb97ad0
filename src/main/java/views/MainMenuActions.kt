/*
 * Holds the click handlers of the main menu. Each handler records a usage-statistics event through
 * the shared StatisticsManager logger. Some handlers then open the Settings screen, and one asks
 * the ApplicationManager to check for updates. OpenWebsiteLogger is a reusable filler for
 * tool-action events.
 */
package views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import navigation.Screen

/**
 * Records that the mouse opened the self tabs, and only then moves the navigator to Settings.
 */
internal fun collectStatistics(statisticsManager: StatisticsManager, navigator: Navigator) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
    navigator.navigate(Screen.Settings())
}

internal fun accountAction(statisticsManager: StatisticsManager, jba: JetBrainsAccountProvider) {
    // With no active account the click counts as a login, otherwise as opening the account.
    val action = if (jba.activeAccount.value == null) FusEnums.UIAction.LOGIN else FusEnums.UIAction.OPEN
    statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, action, FusEnums.UIGenerator.MOUSE)
}

/**
 * Declared suspend because checkForUpdates is suspending, so callers must launch it from a
 * coroutine.
 */
internal suspend fun applicationAction(applicationManager: ApplicationManager) {
    applicationManager.checkForUpdates()
}

internal fun navigateAction(statisticsManager: StatisticsManager, navigator: Navigator) {
    // The builder sets fields on the event before it is logged; here the About tab is reported as
    // opened.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        tab = FusEnums.UITab.ABOUT
    }
    navigator.navigate(Screen.Settings())
}

internal fun reportAction(statisticsManager: StatisticsManager, navigator: Navigator) {
    // Only the action is set here, so no tab is reported with the feedback click.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.FEEDBACK
    }
    navigator.navigate(Screen.Settings())
}

/**
 * Passed where a function taking the event is expected, it marks the event as opened with the
 * mouse from the header, and the caller supplies the event.
 */
internal object OpenWebsiteLogger : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(event: FusFieldDescriptions.UIToolAction) {
        event.action = FusEnums.UIAction.OPEN
        event.generator = FusEnums.UIGenerator.MOUSE
        event.source = FusEnums.UISource.HEADER
    }
}
