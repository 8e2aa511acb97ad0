package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal class AnonymousCardLoginAction(
    private val statisticsManager: StatisticsManager,
    private val jba: JetBrainsAccountProvider,
) {
    fun run() {
        statisticsManager.logger.log(
            key = Fus.Counters.UI.jetBrainsAccount,
            action = FusEnums.UIAction.LOGIN,
            generator = FusEnums.UIGenerator.MOUSE
        )
        jba.initiateLogin()
    }
}
