package com.jetbrains.toolbox

import java.io.File

interface FileDownloader {

  /**
   * Downloads the file from the provided url with a given size to the target filesystem,
   * updating [progress] as it's being downloaded.
   * [authorization] should be null (default) for regular downloads or have the value of
   * Authorization header in any other case.
   */
  suspend fun getFile(url: String, targetFile: File, exactSize: Long, progress: ActionProgress, authorization: String? = null): DownloadResult
}
