/*
 * Keeps an IntelliJ-based tool's settings model and its channel vmoptions file in step, in both
 * directions. generateModelSettingsSection reads the current vmoptions into an IntelliJModel
 * holding the active heap size, the platform's default heap size and the data location.
 * applyModelSettingsSection compares a requested model against the file and rewrites the heap size
 * or the data-location properties only where they differ, calling
 * IntelliJSettings.ensureCorrectSettings after each edit. Both directions cast the item to
 * LiteLocalFeedItem to reach the vmoptions path, and all text comes from tables built by
 * decodeStringTable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import org.tinylog.kotlin.Logger

class IntelliJSettingsModelSectionProvider(
  private val channelSettings: ChannelSettingsManagerBase,
  private val intelliJPluginsProxy: IntelliJPluginsProxy
) : SettingsModelSectionProvider {
  /**
   * Channel settings are loaded and saved again before the vmoptions work, and a save failure goes
   * to errorResult with its message. Heap size and data location are handled separately, so one
   * call can edit the file twice.
   */
  override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    channelSettings.loadChannelSettings(item).let {
      try {
        channelSettings.saveChannelSettings(item, it)
      } catch (e: Throwable) {
        errorResult(decodedStrings[13] + e.message, e)
      }
    }
    val vmoptionsFile = (item as LiteLocalFeedItem).channelVmOptionsPath
    if (!vmoptionsFile.exists()) {
      errorResult(decodedStrings[5] + vmoptionsFile)
    }
    // Read once, before any edit, so the data-location comparison below uses the values from
    // before any heap change.
    val activeVmOpts = getActiveVmOptions(item)
    val actualXmx = activeVmOpts.getXmx()
    val requestedXmx = model.intellij?.xmx ?: errorResult(decodedStrings[9])
    // Only a difference leads to a write; for example, an actual "2048m" against a requested
    // "2048m" leaves the file untouched.
    if (actualXmx != requestedXmx) {
      Logger.info(decodedStrings[3] + actualXmx + decodedStrings[10] + requestedXmx)
      editVmOptions(vmoptionsFile) {
        it.setXmx(requestedXmx)
      }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }
    val actualDataLocation = getDataLocation(activeVmOpts)
    val requestedDataLocation = model.intellij?.dataLocation
    // A null requested location differs from any existing one and leads to the removal branch
    // below.
    if (actualDataLocation != requestedDataLocation) {
      Logger.info(decodedStrings[2] + actualDataLocation + decodedStrings[11] + requestedDataLocation)

      val lambdaStrings = DataLocationLambdaStrings.decodedStrings

      editVmOptions(vmoptionsFile) {
        // A null or blank request removes all three properties; otherwise each property gets a
        // path under the trimmed folder, written with native separators.
        requestedDataLocation.orEmpty().trim().removeSuffix("").let { folderStr ->
          if (folderStr.isEmpty()) {
            it.removeSystemProperty(lambdaStrings[4])
            it.removeSystemProperty(lambdaStrings[9])
            it.removeSystemProperty(lambdaStrings[7])
          } else {
            it.setSystemProperty(lambdaStrings[3], toNativeSeparatorsInVmOptions(File(folderStr + lambdaStrings[8])))
            it.setSystemProperty(lambdaStrings[1], toNativeSeparatorsInVmOptions(File(folderStr + lambdaStrings[6])))
            it.setSystemProperty(lambdaStrings[2], toNativeSeparatorsInVmOptions(File(folderStr + lambdaStrings[0])))
          }
        }
      }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }
  }

  /**
   * Any LocalFeedItem that is not a LiteLocalFeedItem throws ClassCastException here.
   */
  private fun getActiveVmOptions(localItem: LocalFeedItem): VmOptionsEditor {
    val channelVmOptionsPath = (localItem as LiteLocalFeedItem).channelVmOptionsPath
    return VmOptionsEditor.readVmOptions(channelVmOptionsPath)
  }

  /**
   * Both generate and apply use this same derivation from the two system properties, so the
   * compared values match.
   */
  private fun getDataLocation(activeVmOpts: VmOptionsEditor) =
    getCommonDataFolder(activeVmOpts.getSystemProperty(decodedStrings[12]), activeVmOpts.getSystemProperty(decodedStrings[8]))

  /**
   * No intellij section is set for items without platform data, and read or parse failures are
   * only logged at debug level.
   */
  override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    val platform = item.feedItem.intelliJPlatform ?: return
    try {
      val vmoptions = getActiveVmOptions(item)
      model.intellij = IntelliJModel(vmoptions.getXmx(), getDefaultXmx(platform), getDataLocation(vmoptions))
    } catch (e: Throwable) {
      Logger.debug(e.message)
    }
  }

  /**
   * Falls back to a fixed table entry, with an error log, when the bundled vmoptions text has no
   * heap setting.
   */
  private fun getDefaultXmx(platform: IntelliJPlatformData) : String {
    val content = platform.vmOptionsContent
    return VmOptionsEditor.fromString(content).getXmx() ?: run {
      Logger.error(decodedStrings[4] + content)
      decodedStrings[0]
    }
  }

  companion object {

    /**
     * A missing file is only logged; otherwise it is opened through the OS integration by its
     * absolute path.
     */
    fun openChannelVmOptionsFile(entry: ApplicationManagerModelLocalEntry, osIntegrationManager: OSIntegrationManager) {
      val file = (entry.localItem as LiteLocalFeedItem).channelVmOptionsPath
      if (!file.exists()) {
        Logger.error(companionStrings[7] + file)
        return
      }
      val filePath = file.absolutePath
      osIntegrationManager.editFile(filePath)
    }

    fun toNativeSeparatorsInVmOptions(path: File): String {
      return if (OS.isWindows) {
        // on Windows the separators of the canonical path are replaced
        path.canonicalPath.replace("", companionStrings[3])
      } else {
        path.canonicalPath
      }
    }

    /**
     * Entries are looked up by position, so indexes used above depend on chunk order in the blobs.
     */
    private val decodedStrings = decodeStringTable(
      0x1c, intArrayOf(94, 86, 35, 104, 19, 16, 28),
      EncodedBlob("", 4, 7),
      EncodedBlob("", 20, 64)
    )

    private val companionStrings = decodeStringTable(
      0x33, intArrayOf(117, 36, 54, 106, 54, 82, 51),
      EncodedBlob("", 36, 87),
      EncodedBlob("", 36, 99)
    )
  }
}

private object DataLocationLambdaStrings {
  @JvmField
  val decodedStrings = decodeStringTable(
    0x2c, intArrayOf(105, 43, 72, 38, 56, 52, 44),
    EncodedBlob("", 11, 17),
    EncodedBlob("", 7, 54)
  )
}

/**
 * firstLength is the length of the first chunk, and key is XORed with each key-sequence entry.
 */
private class EncodedBlob(val data: String, val firstLength: Int, val key: Int)

// Each blob holds chunks, every chunk after the first prefixed by its length char; chunks are XOR-decoded with the blob key and the key sequence
private fun decodeStringTable(singleCharKey: Int, keySequence: IntArray, vararg blobs: EncodedBlob): Array<String> {
  val result = ArrayList<String>()
  for (blob in blobs) {
    var length = blob.firstLength
    var index = 0
    while (true) {
      // Character i uses keySequence[i % keySequence.size], so the key pattern repeats every
      // keySequence.size characters.
      val chars = blob.data.substring(index, index + length).toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharKey).toChar()
      }
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (blob.key xor keySequence[i % keySequence.size])).toChar()
      }
      result.add(String(chars).intern())
      index += length
      if (index >= blob.data.length) break
      // After each chunk, one character gives the next chunk's length and is then skipped; with
      // firstLength 4, the first chunk covers indexes 0 to 3, index 4 holds the length, and the
      // next chunk starts at 5.
      length = blob.data[index].code
      index++
    }
  }
  return result.toTypedArray()
}
