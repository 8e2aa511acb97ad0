/*
 * Downloads a URL straight to a file, reusing the download session from the coroutine context when
 * one is present. Network errors and unsuccessful responses are returned as download results, not
 * thrown. A successful body is streamed on the IO dispatcher, advancing progress per block and
 * checking for cancellation before each read.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class FileDownloaderImpl(private val downloadManager: DownloadManagerImpl) : FileDownloader {

    override suspend fun getFile(
        url: String,
        targetFile: File,
        exactSize: Long,
        progress: ActionProgress,
        authorization: String?
    ): DownloadResult {
        val session = coroutineContext[DownloadSession] ?: downloadManager.createSession()
        val request = createNewRequest(url, authorization).get().build()
        val response = try {
            session.httpClient.newCall(request).await()
        } catch (e: IOException) {
            return e.toDownloadResult(url)
        }
        return response.use {
            val result = it.toDownloadResult()
            val body = it.body
            // Only a Downloaded result that has a body is written to disk; any other result is
            // returned unchanged.
            if (result !is DownloadResult.Downloaded || body == null) return result
            withContext(Dispatchers.IO) {
                targetFile.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    targetFile.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Cancellation is checked before each read and ends the copy with a
                            // Cancelled result.
                            if (progress.state.value.isCanceled) return@withContext DownloadResult.Cancelled
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            progress.advance(count.toLong())
                        }
                    }
                }
                val size = targetFile.length()
                // A non-positive exactSize turns the check off; e.g. exactSize 500 with 480 bytes
                // written yields Failed.
                if (exactSize > 0 && size != exactSize) {
                    DownloadResult.Failed("$url: $size of $exactSize bytes")
                } else {
                    result.copy(downloadedSize = size)
                }
            }
        }
    }
}
