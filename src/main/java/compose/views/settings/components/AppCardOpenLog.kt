/*
 * Suspending call that opens the log file through OS integration.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OSIntegrationManager

internal suspend fun openLogFile(osIntegration: OSIntegrationManager) {
    osIntegration.openLogFile()
}
