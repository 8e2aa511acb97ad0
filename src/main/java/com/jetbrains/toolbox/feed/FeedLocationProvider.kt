/*
 * Builds the ordered list of update feed locations and a matching list of bundled resource names,
 * taking every literal from a string table that the companion unpacks once. feeds() assembles two
 * or three raw links, the middle one only on ARM Macs, and prefixes each with one of two bases.
 * The staging setting picks the base: staging links get the JBA authenticator, while the other
 * links go through LinkUpdater. A preview feed may then be appended, depending on the signed-in
 * account and a stored skip deadline.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.manager.StorageManager

import java.time.Instant

class FeedLocationProvider(
  private val userId: String,
  private val linkUpdater: LinkUpdater,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
) {
  /**
   * The result keeps insertion order with any preview entry last; for example, on a non-ARM
   * machine with no JBA account, it holds exactly two locations.
   */
  fun feeds(): List<FeedLocation> {
    val feedRawLinks = buildList {
      add(strings[9] + userId + strings[3] + Build.version)
      if (OS.isMacArm) {
        add(strings[2])
      }
      add(strings[14])
    }
    return feedRawLinks.map { link ->
      if (settingsManager.settings.value.internal.useStaging) {
        FeedLocation(strings[5] + link, Authenticator.JBA)
      } else {
        linkUpdater.updateIfNeeded(FeedLocation(strings[7] + link))
      }
    } + previewFeed()
  }

  /**
   * Has the same shape as the raw links in feeds(), with a conditional middle entry, but nothing
   * is prefixed or rewritten.
   */
  fun feedsFromResources(): List<String> {
    return buildList {
      add(strings[4])
      if (OS.isMacArm) {
        add(strings[13])
      }
      add(strings[8])
    }
  }

  /**
   * The comparison is strict, so the preview feed stays hidden until the current epoch-millisecond
   * time is past the stored skip deadline.
   */
  private fun previewFeed() =
    if (accountManager.jba.activeAccount.value != null &&
      storageManager.storage.value.skipUpdatePreviewFeedUntil < Instant.now().toEpochMilli()
    ) {
      listOf(FeedLocation(strings[12], Authenticator.JBA, isPreview = true))
    } else {
      emptyList()
    }

  companion object {
    /**
     * Filled once when the companion is initialised, and every index used above must be below 15.
     */
    private val strings: Array<String> = unpackStrings()

    // The string table is kept in two packed runs; each entry after the first one of a run
    // is prefixed by a char holding its length.
    private fun unpackStrings(): Array<String> {
      val result = arrayOfNulls<String>(15)
      // The second run writes from the slot where the first run stopped.
      val count = unpackRun("", 14, 18, result, 0)
      unpackRun("", 31, 59, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * Returns the next free slot; for example, with firstLength 14, chars 0 to 13 form the first
     * entry, char 14 holds the next length, and that entry starts at 15.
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
        chars[0] = (chars[0].code xor 0x52).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The key cycles every seven chars, and each char is xored with seed xor key; interning
        // makes equal decoded strings share one instance.
        val key = when (index % 7) {
          0 -> 86
          1 -> 51
          2 -> 82
          3 -> 1
          4 -> 20
          5 -> 54
          else -> 82
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
