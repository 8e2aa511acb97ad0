/*
 * Shows a tool's other available versions in a grid and logs a usage-statistics event whenever the
 * grid reports an install of one of them.
 */
package compose.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import components.layout.defaultViewContentPaddings
import compose.components.ToolVersionsGrid

@Composable
fun OtherVersions(
    model: ApplicationManagerModelRemoteEntryModel
) {
  // Only top and bottom padding come from the default view paddings; start and end are zero, so
  // the grid reaches the view's side edges.
  View(
    contentPadding = PaddingValues(
      start = 0.dp,
      top = defaultViewContentPaddings.calculateTopPadding(),
      end = 0.dp,
      bottom = defaultViewContentPaddings.calculateBottomPadding(),
    )
  ) {
    // Read from the composition local, so logging goes through whichever statistics manager the
    // enclosing tree provides.
    val statisticsManager = LocalStatisticsManager.current

    ToolVersionsGrid(model = model) { availableVersion, generator ->
      // Record the install of another version in usage statistics
      statisticsManager.logger.logVararg(
        Fus.Counters.UI.installedTools,
      ) {
        action = FusEnums.UIAction.INSTALL
        // The explicit receiver is needed because the lambda parameter named generator shadows the
        // property being set.
        this.generator = generator
        tool = availableVersion.applicationType
        build = availableVersion.build
        source = FusEnums.UISource.OTHER_VERSIONS
      }
    }
  }
}
