/*
 * Shows one service by id: its name as the title, a description in the user's language, and a row
 * per instance with a Disconnect button. Disconnect reports the click and stores the instance in
 * local state, which brings up a confirmation dialog; the dialog's callback clears that state
 * again. Name, description and instances come from flows on the service, so the page follows their
 * updates.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import compose.components.DisconnectServiceDialog
import components.layout.View
import jewel.Button
import jewel.unit

@Composable
fun ServiceOverview(serviceId: String) {
    val serviceManager = LocalServiceManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // An unknown id renders nothing; the return comes before any remembered state is created.
    val service = serviceManager.getService(serviceId) ?: return
    val info by service.info.collectAsState()
    val instances by service.serviceInstances.collectAsState()
    var disconnecting by remember { mutableStateOf<ServiceInstance?>(null) }
    // At most one dialog at a time, because disconnecting holds a single instance and the callback
    // resets it to null.
    disconnecting?.let { DisconnectServiceDialog(it) { disconnecting = null } }
    Page {
        View(title = info.name) {
            // Looks up the translation by the locale's language code and falls back to the
            // untranslated description when that key is missing.
            Text(info.descriptionTranslated[i18n.locale.language] ?: info.description)
            instances.forEach { instance ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(instance.name)
                    Button(i18n.tr("Disconnect"), {
                        // Reported with the parent's fusId before the dialog opens, so the report
                        // is sent even if the user then cancels.
                        statisticsManager.reportDisconnectRequestClicked(instance.parent.fusId)
                        disconnecting = instance
                    }, compact = true)
                }
            }
        }
    }
}
