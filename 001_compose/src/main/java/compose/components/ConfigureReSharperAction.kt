package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the installed ReSharper's installer again with its feed's arguments for an installed copy, to change what it holds;
 * the application manager hands them to ReSharperInstaller, which puts in the channel's hive and adds its log file.
 */
class ConfigureReSharperAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val arguments = entry.feedItem.resharper?.subsequentInstallArgs.orEmpty()
        applicationManager.startApplication(entry.feedItem.applicationType, entry.channelId, arguments)
    }
}
