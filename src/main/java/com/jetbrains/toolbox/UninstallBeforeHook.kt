/*
 * Hands a local item to the application's before-uninstall callback.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.doUninstallApplicationBefore(
  local: LocalFeedItem
) {
  onApplicationBeforeUninstall(local)
}
