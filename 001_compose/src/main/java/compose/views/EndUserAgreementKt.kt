package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.exitGracefully
import components.layout.View
import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun EndUserAgreement() {
    val manager = LocalEndUserAgreementManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    View(
        showFooter = true,
        footer = {
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                Button(i18n.tr("Accept"), {
                    manager.accepted = true
                    navigator.navigate(Screen.Main, force = true)
                }, primary = true)
                Button(i18n.tr("Quit"), { scope.launch { exitGracefully(statisticsManager) } })
            }
        }
    ) {
        Text(manager.euaText)
    }
}
