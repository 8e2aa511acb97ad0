/*
 * A suspend function object that starts the entry's application on its channel. It passes the feed
 * item's subsequent install arguments, or an empty value when there are none.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

class ConfigureReSharperAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val arguments = entry.feedItem.resharper?.subsequentInstallArgs.orEmpty()
        applicationManager.startApplication(entry.feedItem.applicationType, entry.channelId, arguments)
    }
}
