/*
 * A right-aligned footer with an optional Skip button and an update button for an installed tool.
 * Each button runs the caller's callback first, then starts the real work in a coroutine on the
 * application manager, so the callback runs before the skip or update finishes. Detected tools are
 * updated through updateManuallyInstalledTool; all others through UpdateApplicationAction.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.InstalledToolUpdateButton
import compose.components.SkipDefaultUpdateItemAction
import compose.components.UpdateApplicationAction
import compose.components.updateManuallyInstalledTool
import jewel.Button
import jewel.getUnit
import kotlinx.coroutines.launch

@Composable
fun ToolUpdateFooter(
    tool: ApplicationManagerModelLocalEntryModel,
    showSkip: Boolean = true,
    onSkip: () -> Unit = {},
    onUpdate: () -> Unit = {},
) {
    val i18n = LocalI18n.current
    val applicationManager = LocalApplicationManager.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        if (showSkip) {
            Button(
                i18n.tr("Skip"),
                {
                    onSkip()
                    // The action object itself is passed as the coroutine block.
                    applicationManager.launch(block = SkipDefaultUpdateItemAction(applicationManager, tool))
                },
                modifier = Modifier.padding(end = getUnit(0.5)),
            )
        }
        // InstalledToolUpdateButton returns a composable function, which the trailing () invokes
        // right away.
        InstalledToolUpdateButton(i18n) {
            onUpdate()
            if (tool.isDetected) applicationManager.launch { applicationManager.updateManuallyInstalledTool(tool) }
            else applicationManager.launch(block = UpdateApplicationAction(applicationManager, tool))
        }()
    }
}
