package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.updateAndGet

/**
 * Updates the proxy username in SelfSettings when it changes.
 */
internal class ProxyUsernameSetter(private val settingsManager: SettingsManager) : (String) -> Unit {

    /**
     * Updates the proxy auth username in SelfSettings.
     */
    override operator fun invoke(username: String) {
        settingsManager.settings.updateAndGet {
            it.copy(
                proxy = it.proxy.copy(
                    auth = it.proxy.auth.copy(
                        username = username
                    )
                )
            )
        }
    }
}
