/*
 * Finishes installing an item by handing it and progress to onApplicationInstalled.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.doInstallItem(
  installedItem: LocalFeedItem,
  progress: ActionProgress
) {
  onApplicationInstalled(installedItem, progress)
}
