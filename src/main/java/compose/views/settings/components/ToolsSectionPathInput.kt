/*
 * Shows a path field for the shell scripts location in the tools settings. It reads the current
 * location from the settings state and sends each edit to a change handler, which writes it back
 * through the settings manager. Each composition resolves the default folder again and uses it as
 * both the placeholder and the fallback value.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.jetbrains.toolbox.OSShellLaunchersPathResolver
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings

import compose.components.form.PathInput

import org.xnap.commons.i18n.I18n

internal class ToolsSectionPathInput(
  private val i18n: I18n,
  private val settings: State<SelfSettings>,
  private val settingsManager: SettingsManager
) {
  companion object {
    private val resourceKeys = arrayOf("L[jg-rj/{gq<&%<Gzaj%ff7st,", "L[jg-rj/{gq<&%<]t.&mh^abm_", "L[jg-rj/{gq<&%<\\j9zhx]bf5zlX7msjms,,")
  }

  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    // A null from the resolver becomes an empty string, so the placeholder and the fallback are
    // then both empty.
    val parentPath = OSShellLaunchersPathResolver().resolveShellLinksTargetFolder() ?: ""
    // An unset or empty location falls back to the resolver's default folder
    val currentParentPath = settings.value.shellScripts.location?.takeIf { it.isNotEmpty() } ?: parentPath
    PathInput(
        value = currentParentPath,
        onValueChange = ToolsSectionPathInputChange(settingsManager),
        label = i18n.tr(resourceKeys[2]),
        hint = i18n.tr(resourceKeys[0]),
        errorMsg = i18n.tr(resourceKeys[1]),
        placeholder = parentPath,
      )
  }
}
