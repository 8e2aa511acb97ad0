/*
 * Runs the scanner for the current operating system over the current remote feed items and returns
 * the local applications it detects.
 */
package com.jetbrains.toolbox

open class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {
  open fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> {
    val remoteItems = remoteApplications.remoteFeed.value.items
    return if (OS.isWindows) {
      DetectedApplicationsScannerWindows(locals).start(remoteItems)
    } else if (OS.isMac) {
      DetectedApplicationsScannerMac(locals).start(remoteItems)
    } else if (OS.isLinux) {
      DetectedApplicationsScannerLinux(locals).start(remoteItems)
    }  else {
      // Any other platform detects nothing.
      return emptyList()
    }
  }
}
