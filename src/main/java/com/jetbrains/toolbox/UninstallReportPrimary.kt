/*
 * Fills an uninstall statistics record from a local item: product type, build, whether it was
 * detected, and the first label from a table decoded once per class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUninstall

internal class UninstallReportPrimary(
  private val local: LocalFeedItem
) : (ToolActionUninstall) -> Unit {
  override fun invoke(uninstall: ToolActionUninstall) {
    uninstall.product = local.applicationType
    uninstall.build = local.feedItem.build
    // Takes label 0; the array holds two slots.
    uninstall.result = labels[0]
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
      // The first chunk length is fixed here; each later length is the character that follows the
      // previous chunk.
      var chunkLength = '\u0006'.code
      var index = -1
      while (true) {
        // Skips the length character, or moves from -1 to 0 on the first pass.
        index++
        result[count++] = decode(112, packed.substring(index, index + chunkLength))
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
        encrypted[0] = (encrypted[0].code xor 123).toChar()
      }
      for (i in encrypted.indices) {
        val keyChar = when (i % 7) {
          0 -> 93
          1 -> 50
          2 -> 53
          3 -> 87
          4 -> 111
          5 -> 73
          else -> 123
        }
        // XORs with key xor a per-position value cycling every seven characters; index 9 uses the
        // 9 % 7 = 2 entry.
        encrypted[i] = (encrypted[i].code xor (key xor keyChar)).toChar()
      }
      return String(encrypted).intern()
    }
  }
}
