/*
 * A collapsible Tools section with a toggle for generating shell scripts and, while the toggle is
 * on, a path input. The toggle writes through an atomic update of the settings flow that copies
 * only shellScripts.enabled. The collected state then makes the path input animate in or out.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import kotlinx.coroutines.flow.update

@Composable
fun ToolsSection() {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val settings = settingsManager.settings.collectAsState()

    CollapsibleSection(
        i18n.tr("Tools"),
        onExpand = sectionExpandLogger(statisticsManager, FusEnums.SelfSettingsSection.TOOLS),
    ) {
        BooleanPreference(
            label = i18n.tr("Generate shell scripts"),
            value = settings.value.shellScripts.enabled,
            onValueChange = { u -> settingsManager.settings.update { it.copy(shellScripts = it.shellScripts.copy(enabled = u)) } },
        )
        AnimatedVisibility(settings.value.shellScripts.enabled) {
            // The path input builder returns a function, which is applied to the visibility scope.
            ToolsSectionPathInput(i18n, settings, settingsManager)(this)
        }
    }
}
