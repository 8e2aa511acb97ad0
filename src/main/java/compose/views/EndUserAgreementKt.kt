/*
 * Shows the agreement text from the manager, with Accept and Quit buttons in the footer that both
 * write the manager's accepted flag.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import jewel.Button
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun EndUserAgreement() {
    val manager = LocalEndUserAgreementManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    View(
        showFooter = true,
        footer = {
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                Button(i18n.tr("Accept"), {
                    // Accepted is stored before navigating to Main with force set.
                    manager.accepted = true
                    navigator.navigate(Screen.Main, force = true)
                }, primary = true)
                // Quit only sets accepted to false; this handler neither navigates nor closes
                // anything.
                Button(i18n.tr("Quit"), { manager.accepted = false })
            }
        }
    ) {
        Text(manager.euaText)
    }
}
