/*
 * Bridges the SnackbarManager interface to a Compose SnackbarHostState. Requests suspend until a
 * host is connected and are then shown with a mapped duration. ToolboxSnackbar renders each shown
 * entry with up to two buttons split from its action label.
 */
package compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.Strings
import com.jetbrains.toolbox.manager.SnackbarManager
import jewel.Button
import jewel.unit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class SnackbarManagerImpl : SnackbarManager {
    /**
     * Stays null until connect is called. showSnackbar waits on this flow, so requests made before
     * that are held rather than dropped.
     */
    private val hostState = MutableStateFlow<SnackbarHostState?>(null)

    fun connect(hostState: SnackbarHostState) {
        this.hostState.value = hostState
    }

    override suspend fun showSnackbar(info: SnackbarInfo): Boolean {
        val host = hostState.filterNotNull().first()
        val duration = when (info.duration) {
            InAppNotificationDuration.Short -> SnackbarDuration.Short
            InAppNotificationDuration.Long -> SnackbarDuration.Long
            InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
        }
        // Suspends until the snackbar closes. It returns true only when the action button was
        // pressed; a dismissal or a timeout gives false.
        return host.showSnackbar(info.legacyMessage, info.legacyActionLabel, duration) == SnackbarResult.ActionPerformed
    }
}

@Composable
fun ToolboxSnackbar(data: SnackbarData) {
    // Without an action label no buttons appear. string2 becomes a dismiss button, placed before
    // the primary string1 button that performs the action.
    val labels = data.actionLabel?.let { Strings.split(it) }
    Snackbar(action = {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            labels?.string2?.let { Button(it, data::dismiss, compact = true) }
            labels?.string1?.let { Button(it, data::performAction, primary = true, compact = true) }
        }
    }) {
        Text(data.message)
    }
}
