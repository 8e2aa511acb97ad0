/*
 * Updates an entry by passing its application type and channel id to updateLocalApplication,
 * suspending until that returns.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun ApplicationManager.updateManuallyInstalledTool(entry: ApplicationManagerModelLocalEntryModel) {
    this.updateLocalApplication(entry.feedItem.applicationType, entry.channelId)
}
