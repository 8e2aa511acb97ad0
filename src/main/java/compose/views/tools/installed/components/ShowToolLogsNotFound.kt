/*
 * Tries to open the tool's log file through the OS integration and falls back to a snackbar naming
 * the feed item when that fails.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.logsDirectory
import com.jetbrains.toolbox.manager.SnackbarManager

internal suspend fun showToolLogsNotFound(
  tool: ApplicationManagerModelLocalEntryModel,
  osIntegration: OSIntegrationManager,
  snackbarManager: SnackbarManager,
  feedItem: ApplicationManagerModelRemoteFeedItem,
) {
  val logsDirectory = tool.logsDirectory
  // A null logs directory skips the lookup and goes straight to the snackbar; only a true result
  // from locateToolLogFile returns early.
  if (logsDirectory == null) {} else {
    if (osIntegration.locateToolLogFile(logsDirectory)) {
      return
    }
  }
  snackbarManager.showSnackbar(SnackbarInfo.toolLogsNotFound(feedItem.name))
}
