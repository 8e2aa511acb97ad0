/*
 * Fills an uninstall statistics record from a local item with product type, build, detection flag
 * and the second label of a two-slot table decoded once when the companion initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUninstall

internal class UninstallReportSecondary(
  private val local: LocalFeedItem
) : (ToolActionUninstall) -> Unit {
  override fun invoke(uninstall: ToolActionUninstall) {
    uninstall.product = local.applicationType
    uninstall.build = local.feedItem.build
    // Reads slot 1, so decoding must yield two chunks.
    uninstall.result = labels[1]
    uninstall.manuallyInstalled = local.isDetected
  }

  private companion object {
    // The packed table holds length-prefixed chunks; each chunk is decoded on its own.
    @Suppress("UNCHECKED_CAST")
    private val labels: Array<String> = run {
      val result = arrayOfNulls<String>(2)
      var count = 0
      val packed = ""
      val length = packed.length
      // Length of the first chunk; the table supplies no prefix for it.
      var chunkLength = '\u000f'.code
      var index = -1
      while (true) {
        // Steps over the length character just read, or from -1 to 0.
        index++
        result[count++] = decode(70, packed.substring(index, index + chunkLength))
        index += chunkLength
        if (index >= length) {
          break
        }
        chunkLength = packed[index].code
      }
      result as Array<String>
    }

    private fun decode(key: Int, encoded: String): String {
      val encrypted: CharArray = encoded.toCharArray()
      if (encoded.length < 2) {
        encrypted[0] = (encrypted[0].code xor 104).toChar()
      }
      for (i in encrypted.indices) {
        val keyChar = when (i % 7) {
          0 -> 102
          1 -> 12
          2 -> 34
          3 -> 35
          4 -> 23
          5 -> 40
          else -> 104
        }
        // Key and the position's value, chosen by i % 7, are combined by XOR; index 8 uses entry
        // 1.
        encrypted[i] = (encrypted[i].code xor (key xor keyChar)).toChar()
      }
      return String(encrypted).intern()
    }
  }
}
