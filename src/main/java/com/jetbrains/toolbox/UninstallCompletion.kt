/*
 * Reports an uninstalled local item to the application's uninstall callback.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.doUninstallApplicationAfter(
  local: LocalFeedItem
) {
  onApplicationUninstalled(local)
}
