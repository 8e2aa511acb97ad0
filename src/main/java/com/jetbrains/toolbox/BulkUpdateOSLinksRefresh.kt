/*
 * Runs a bulk OS-links update for an item as an ordinary application refresh.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.bulkUpdateOSLinks(
  item: LocalFeedItem,
  progress: ActionProgress
) {
  onApplicationRefresh(item, progress)
}
