package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * Coroutine context element that provides an HTTP client and download operations.
 */
interface DownloadSession : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<DownloadSession>

  /**
   * HTTP client available in this session
   */
  val httpClient: OkHttpClient

  /**
   * Download a blob by URL into memory as a byte array.
   *
   * @param url The HTTP(S) URL to download.
   * @param maxsize Size limit of the download.
   * @return The download result and the downloaded bytes.
   */
  suspend fun getAsync(
    url: String,
    maxsize: Long,
    progress: ActionProgress? = null,
    authorization: String? = null,
    suppressAuthorizationError: Boolean = false
  ): Pair<DownloadResult, ByteArray>
  suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray>
  suspend fun post(url: String, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray>
}
