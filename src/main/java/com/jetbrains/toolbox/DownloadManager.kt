/*
 * Declares the download contract: sessions, download folder location and cleanup, per-URL progress
 * registration, network timeout and file downloader.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration

interface DownloadManager {
  fun createSession(): DownloadSession
  fun cleanupDownloadDirectory(force: Boolean = false)
  val downloadDirectory: File
  fun registerDownload(
    url: String,
    progress: ActionProgress
  ): ActionProgress

  val networkDownloadTimeout: Duration
  val fileDownloader: FileDownloader
}
