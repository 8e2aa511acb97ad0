package views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import navigation.Screen

/** The main menu's settings item: logs the opening of the settings tabs and opens them. */
internal fun collectStatistics(statisticsManager: StatisticsManager, navigator: Navigator) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
    navigator.navigate(Screen.Settings())
}

/** The main menu's account item: logs whether it leads to a sign-in or to the signed-in account. */
internal fun accountAction(statisticsManager: StatisticsManager, jba: JetBrainsAccountProvider) {
    val action = if (jba.activeAccount.value == null) FusEnums.UIAction.LOGIN else FusEnums.UIAction.OPEN
    statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, action, FusEnums.UIGenerator.MOUSE)
}

/** The main menu's check for updates. */
internal suspend fun applicationAction(applicationManager: ApplicationManager) {
    applicationManager.checkForUpdates()
}

/** The main menu's about item: the settings page, whose card tells about the program. */
internal fun navigateAction(statisticsManager: StatisticsManager, navigator: Navigator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        tab = FusEnums.UITab.ABOUT
    }
    navigator.navigate(Screen.Settings())
}

/** The main menu's problem report: the settings page, whose links lead to the issue form and the logs. */
internal fun reportAction(statisticsManager: StatisticsManager, navigator: Navigator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.FEEDBACK
    }
    navigator.navigate(Screen.Settings())
}

/** Usage statistics of opening the website from the main menu. */
internal object OpenWebsiteLogger : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(event: FusFieldDescriptions.UIToolAction) {
        event.action = FusEnums.UIAction.OPEN
        event.generator = FusEnums.UIGenerator.MOUSE
        event.source = FusEnums.UISource.HEADER
    }
}
