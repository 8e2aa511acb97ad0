package com.jetbrains.toolbox

/**
 * Tells whether a build number equals the build of the install item's remote item.
 */
internal class SameBuildMatcher(
  private val installItem: InstallItem
) : (String) -> Boolean {
  override fun invoke(buildNumber: String): Boolean =
      buildNumber == installItem.remoteItem.build
}
