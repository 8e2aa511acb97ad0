package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.SettingsManager

/**
 * Saves the password locally and updates it in the settings manager.
 */
internal class ProxyPasswordSetter(
    private val settingsManager: SettingsManager,
    private val savedPassword: MutableState<String>
) : (String) -> Unit {

    /**
     * Saves the password locally and updates it in the settings manager.
     */
    override operator fun invoke(password: String) {
        savedPassword.value = password
        settingsManager.proxyPassword = password
    }
}
