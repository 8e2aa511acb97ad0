/*
 * Stores a location typed into the path field in the shell scripts settings.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

import kotlinx.coroutines.flow.update

internal class ToolsSectionPathInputChange(
  private val settingsManager: SettingsManager
) : Function1<String, Unit> {

  override operator fun invoke(location: String) {
    settingsManager.settings.update {
      // The nested copies change only the location, and an empty string is stored unchanged.
      it.copy(shellScripts = it.shellScripts.copy(location = location))
    }
  }
}
