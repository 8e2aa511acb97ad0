@file:JvmName("DownloadSessionKt")

package com.jetbrains.toolbox

import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

// Encoded string table of this file, decoded once on class initialization.
private val strings: Array<String> = decodeStrings()

private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(3)
  var count = 0
  val encoded = ""
  val length = encoded.length
  var chunkLength = 6
  var index = -1
  while (true) {
    index++
    result[count++] = unmaskChars(53, prepareChars(encoded.substring(index, index + chunkLength)))
    index += chunkLength
    if (index >= length) {
      break
    }
    chunkLength = encoded[index].code
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private fun prepareChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0xd).toChar()
  }
  return chars
}

private fun unmaskChars(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val key = when (index % 7) {
      0 -> 70
      1 -> 33
      2 -> 22
      3 -> 44
      4 -> 85
      5 -> 89
      else -> 13
    }
    chars[index] = (chars[index].code xor (seed xor key)).toChar()
  }
  return String(chars).intern()
}

suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
  val callback = object : Callback {

    override fun onResponse(call: Call, response: Response) {
      continuation.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
      // Don't bother with resuming the continuation if it is already cancelled.
      if (continuation.isCancelled) return
      continuation.resumeWithException(e)
    }
  }

  enqueue(callback)

  continuation.invokeOnCancellation {
    try {
      cancel()
    }
    catch (_: Throwable) {
    }
  }
}

/**
 * Retrieves the download session of this context; fails if the context has none.
 */
val CoroutineContext.session: DownloadSession
  get() = this[DownloadSession] ?: error(strings[2])

/**
 * Retrieves the HTTP client of the download session of this context.
 */
val CoroutineContext.httpClient: OkHttpClient
  get() = session.httpClient
