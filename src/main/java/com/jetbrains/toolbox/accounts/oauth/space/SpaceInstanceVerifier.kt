/*
 * Normalizes a user-entered server address and checks that the server answers before returning its
 * origin. verify trims the input and prefixes strings[10] unless the input starts with strings[8]
 * or strings[11]. It then cuts the parsed URL down to scheme, host and, in some cases, port
 * through retrieveDomain, and requests a fixed path through verifySpaceUrl. Every failure ends as
 * an InvalidUrlException: those raised by the check pass through unchanged, while parse or other
 * errors are logged and mapped to INVALID_URL.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.UrlError
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class SpaceInstanceVerifier(private val downloadManager: DownloadManager) {

  suspend fun verify(instanceUrl: String): String {
    val processedUrl = instanceUrl.trim().let { url ->
      if (!url.startsWith(strings[8]) && !url.startsWith(strings[11])) strings[10] + url else url
    }
    try {
      // toHttpUrl throws IllegalArgumentException on malformed input, which the Throwable branch
      // maps to INVALID_URL.
      val serverUrl = retrieveDomain(processedUrl.toHttpUrl())
      verifySpaceUrl(serverUrl)
      return serverUrl
    } catch (ex: InvalidUrlException) {
      Logger.warn(strings[4] + processedUrl + strings[7] + ex.message)
      throw ex
    } catch (ex: Throwable) {
      Logger.warn(strings[5] + processedUrl + strings[12] + ex.message)
      throw InvalidUrlException(UrlError.INVALID_URL)
    }
  }

  private suspend fun verifySpaceUrl(url: String) {
    val checkSpaceUrl = url + strings[2]

    val session = downloadManager.createSession()
    val downloadResult = session.getAsync(checkSpaceUrl, 1024L).first
    // Only a connection failure or a failed download rejects the URL; any other result counts as a
    // valid instance.
    if (downloadResult is DownloadResult.NotConnected)
      throw InvalidUrlException(UrlError.UNAVAILABLE_SERVER)
    if (downloadResult is DownloadResult.Failed)
      throw InvalidUrlException(UrlError.INVALID_INSTANCE)
  }

  private fun retrieveDomain(httpUrl: HttpUrl): String {
    var url = httpUrl.scheme + strings[6] + httpUrl.host
    // The port is appended only when the scheme differs from strings[9]; HttpUrl.port is always
    // set and holds the scheme's default port when the input gave none.
    if(httpUrl.scheme != strings[9])
      url += "" + httpUrl.port
    return url
  }

  companion object {
    /**
     * Filled on first use of the companion; the class reads indices 2 through 12, so the two calls
     * together must produce at least 13 entries.
     */
    private val strings: Array<String> = ArrayList<String>().also {
      unpack("", 47, 3, it)
      unpack("", 8, 34, it)
    }.toTypedArray()

    // The first segment has the given length, every later one is preceded by a char holding its length
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var index = 0
      while (true) {
        into.add(decryptString(key, prepareChars(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
        index++
      }
    }

    private fun prepareChars(value: String): CharArray {
      val charArray = value.toCharArray()
      if (charArray.size < 2) {
        // Single-char segments are xored with 0x25 here, not the 0x60 used for the account
        // constants.
        charArray[0] = (charArray[0].code xor 0x25).toChar()
      }
      return charArray
    }

    private fun decryptString(key: Int, charArray: CharArray): String {
      for (i in charArray.indices) {
        val indexMod7 = i % 7
        val value1 = when (indexMod7) {
          0 -> 121
          1 -> 28
          2 -> 78
          3 -> 93
          4 -> 101
          5 -> 113
          else -> 37
        }
        // At position 3 with key 3, the char is xored with 3 xor 93 = 94.
        val value2 = charArray[i].code xor (key xor value1)
        charArray[i] = value2.toChar()
      }
      return String(charArray).intern()
    }
  }
}
