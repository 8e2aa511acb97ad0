package compose

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Shows the services' in-app notifications in the window's snackbar host, once the window has connected it.
 */
class SnackbarManagerImpl : SnackbarManager {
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
        return host.showSnackbar(info.legacyMessage, info.legacyActionLabel, duration) == SnackbarResult.ActionPerformed
    }
}
