/*
 * Rewrites feed and package download URLs so they point at the enterprise server. A rewrite
 * happens only when an enterprise account is active, a machine config exists, and the URL host
 * does not end with any excluded suffix. Both updateIfNeeded overloads share that check and the
 * same URL builder. They differ only in the mark string inserted into the new URL and in the
 * object they return. Rewritten results carry the Enterprise authenticator, and untouched inputs
 * are returned as the same instance.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class LinkUpdater(
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val accountManager: AccountManager,
) {

  /**
   * This is a plain suffix match on the host, so any subdomain of an excluded host is also left
   * alone.
   */
  private val excludedUrls = listOf(strings[8], strings[0], strings[1])

  fun updateIfNeeded(location: FeedLocation): FeedLocation {
    // toHttpUrl throws IllegalArgumentException if the URL cannot be parsed.
    val originalUrl = location.url.toHttpUrl()
    // The config is read once so that the check and the rewrite see the same value.
    val config = enterpriseConfigManager.solidConfig.value

    if (shouldNotBeUpdated(config, accountManager.enterprise.activeAccount.value, originalUrl)) {
      return location
    }

    // The config is non-null here because shouldNotBeUpdated returns true whenever it is null.
    val newUrl = getEnterpriseDownloadUrl(originalUrl, strings[2], config!!)
    return FeedLocation(newUrl, Authenticator.Enterprise)
  }

  fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
    val originalUrl = item.`package`.url.toHttpUrl()
    val config = enterpriseConfigManager.solidConfig.value

    if (shouldNotBeUpdated(config, accountManager.enterprise.activeAccount.value, originalUrl)) {
      return item
    }

    val newUrl = getEnterpriseDownloadUrl(originalUrl, strings[7], config!!)
    // The data-class copy keeps every other field of the item and its package.
    return item.copy(`package` = item.`package`.copy(url = newUrl, auth = Authenticator.Enterprise))
  }

  private fun shouldNotBeUpdated(
    config: TbeMachineConfig?,
    authState: ToolboxEnterpriseAccount?,
    originalUrl: HttpUrl,
  ): Boolean {
    // Having either an active enterprise account or a config alone is not enough; both are
    // required.
    if (authState == null || config == null) {
      return true
    }

    return excludedUrls.any { originalUrl.host.endsWith(it) }
  }


  companion object {
    private val strings: Array<String> = unpackStrings()

    // The string table is kept in two packed runs; each entry after the first one of a run
    // is prefixed by a char holding its length.
    private fun unpackStrings(): Array<String> {
      // Both runs share these 9 slots.
      val result = arrayOfNulls<String>(9)
      val count = unpackRun("", 17, 30, result, 0)
      unpackRun("", 21, 10, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * Uses the same length-prefixed scheme as FeedLocationProvider, but with its own seed, key
     * cycle and single-char mask.
     */
    private fun unpackRun(packed: String, firstLength: Int, seed: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        out[count++] = decode(seed, unmask(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) return count
        length = packed[index].code
        index++
      }
    }

    // Single-character entries carry an extra xor mask.
    private fun unmask(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2c).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 97
          1 -> 11
          2 -> 99
          3 -> 36
          4 -> 57
          5 -> 121
          else -> 44
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

  private fun getEnterpriseDownloadUrl(
    originalUrl: HttpUrl,
    mark: String,
    config: TbeMachineConfig,
  ): String {
    // A trailing slash yields an empty last segment; for example, the path /a/b/ gives the
    // segments a, b and an empty one.
    val urlPath = originalUrl.pathSegments.joinToString("")
    // Only the original host and path are carried over, so its scheme, port and fragment are
    // dropped.
    val baseUrl = config.tbeServerUrl + "" + mark + "" + originalUrl.host + "" + urlPath
    // A query suffix is appended only when the URL has parameters.
    return queryParamsString(originalUrl)?.let { baseUrl + it } ?: baseUrl
  }

  private fun queryParamsString(originalUrl: HttpUrl): String? {
    val names = originalUrl.queryParameterNames
    if (names.isEmpty()) return null
    return names
      .associateWith { name -> originalUrl.queryParameterValues(name) }
      .map { (name, values) ->
        val filteredValues = values.filterNotNull()
        // A valueless parameter such as ?flag has only null values, so just its name is emitted.
        if (filteredValues.isEmpty()) {
          name
        } else {
          name + "" + values.joinToString("")
        }
      }
      .joinToString(separator = "", prefix = "")
  }
}
