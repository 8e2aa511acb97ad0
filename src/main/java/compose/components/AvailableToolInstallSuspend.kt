/*
 * Suspend block that asks the application manager to install the given tool type at the given
 * build. It does not use the scope it receives.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import kotlinx.coroutines.CoroutineScope

internal class AvailableToolInstallSuspend(
  private val applicationManager: ApplicationManager,
  private val applicationType: String,
  private val build: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    applicationManager.installApplication(applicationType, build)
  }
}
