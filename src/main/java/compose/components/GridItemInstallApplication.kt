/*
 * Installs one build of an application type through the application manager as a suspend call, so
 * callers must run it inside a coroutine.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager

internal object GridItemInstallApplication {
    // The install result is discarded.
    suspend fun install(applicationManager: ApplicationManager, applicationType: String, availableBuild: String) {
        applicationManager.installApplication(applicationType, availableBuild)
    }
}
