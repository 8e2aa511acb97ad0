/*
 * Wraps one local entry as a suspendable action that asks the application manager to update that
 * entry's application on the entry's channel.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

class UpdateApplicationAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the feed item's application type and the entry's channel id, read when invoked.
        applicationManager.updateApplication(entry.feedItem.applicationType, entry.channelId)
    }
}
