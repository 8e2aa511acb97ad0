package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import java.io.StringReader
import org.tinylog.kotlin.Logger

class EndUserAgreementManagerImpl(private val keyName: String = strings[6]) : EndUserAgreementManager {

  /**
   * Agreement text bundled as a resource, empty if the resource is missing
   */
  override val euaText: String by lazy {
    val resourceStrings = unpackStrings("", 8, 99, 0x4c, intArrayOf(45, 62, 86, 17, 51, 50, 76))
    val resourceUrl = Thread.currentThread().contextClassLoader.getResourceAsStream(resourceStrings[0])
    resourceUrl?.use {
      String(it.readAllBytes())
    } ?: run {
      ""
    }
  }

  /*
   * The privacy policy version taken from the first line of the agreement text
   */
  private val actualPrivacyPolicyVersion: Version by lazy {
    val versionStrings = unpackStrings("", 5, 88, 0x26, intArrayOf(97, 34, 7, 78, 121, 64, 38))
    if (euaText.isEmpty()) {
      return@lazy Version.ZERO
    }

    val firstLine = StringReader(euaText).use { reader ->
      reader.buffered().readLine()
    }
    val versionAsString = firstLine.replace(versionStrings[0], "")
      .replace(versionStrings[2], "")
      .trim()
    Version(versionAsString)
  }

  /*
   * Reads the last accepted PP version
   */
  private fun getLastAcceptedPrivacyPolicyVersion(): Version {
    val rawValue = XmlSettings.instance.readValue(strings[1], keyName) ?: ""
    return Version(rawValue)
  }

  /*
   * TRUE if the actual major version is equal to or less than the last accepted major version
   * FALSE if it is bigger
   */
  override var accepted: Boolean
    get() {
      val actualMajorVersion = actualPrivacyPolicyVersion.majorVersion()
      val acceptedMajorVersion = getLastAcceptedPrivacyPolicyVersion().majorVersion()

      return (actualMajorVersion <= acceptedMajorVersion)
    }
    set(value) {
      if (!value) {
        Logger.error(strings[10])
        if (OS.isWindows) {
          Win32Integration.deleteRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[3], strings[0])
        }

        System.exit(1)
        throw RuntimeException(strings[9])
      }

      Logger.info(strings[2])
      val privacyPolicyVersion = actualPrivacyPolicyVersion.toString()

      XmlSettings.instance.writeValue(strings[8], keyName, privacyPolicyVersion)
      if (OS.isWindows) {
        Win32Integration.writeRegValue(
          Win32Integration.RegistryHive.RegistryHive_HKCU,
          PRIVACY_POLICY_REGISTRY_PATH_RESHARPER,
          PRIVACY_POLICY_REGISTRY_KEY_RESHARPER,
          privacyPolicyVersion
        )
      }
    }

  companion object {
    private val strings: Array<String> =
      (unpackStrings("", 22, 92, 0x24, intArrayOf(69, 51, 64, 16, 65, 104, 36)) +
        unpackStrings("", 65, 126, 0x24, intArrayOf(69, 51, 64, 16, 65, 104, 36))).toTypedArray()

    private val PRIVACY_POLICY_REGISTRY_KEY_RESHARPER = strings[4]
    private val PRIVACY_POLICY_REGISTRY_PATH_RESHARPER = strings[5]

    /*
     * Decodes a packed string table: the first segment has the given length, every following one
     * is prefixed by a char holding its length; each char is masked with the key and a 7-step pattern
     */
    private fun unpackStrings(
      packed: String,
      firstLength: Int,
      key: Int,
      shortMask: Int,
      masks: IntArray
    ): MutableList<String> {
      val result = mutableListOf<String>()
      var length = firstLength
      var start = 0
      while (true) {
        val chars = packed.substring(start, start + length).toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor shortMask).toChar()
        }
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
        }
        result.add(String(chars).intern())
        start += length
        if (start >= packed.length) {
          break
        }
        length = packed[start].code
        start++
      }
      return result
    }
  }
}
