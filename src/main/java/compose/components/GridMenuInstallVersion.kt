/*
 * Installs the application type and build read from a remote feed item by suspending on the
 * application manager, so it must be called from a coroutine.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

internal object GridMenuInstallVersion {
    // The install result is discarded.
    suspend fun install(applicationManager: ApplicationManager, availableVersion: RemoteFeedItem) {
        applicationManager.installApplication(
            availableVersion.applicationType,
            availableVersion.build
        )
    }
}
