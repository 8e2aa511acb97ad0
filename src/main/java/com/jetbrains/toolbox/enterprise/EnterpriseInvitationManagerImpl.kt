/*
 * Turns an invitation URI into a suggested enterprise machine config and publishes it on a signal
 * for subscribers. The flow is handle → readAndValidate → read → readWithCertificatesValidation.
 * read downloads the config from the URL in the query without checking the server certificate.
 * readWithCertificatesValidation then fetches the config again from the server that config names,
 * trusting only the platform certificates plus certificates from the config's own trust store. The
 * suggestion is emitted only when both copies agree on server URL and trust store.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManager
import com.jetbrains.toolbox.CertificateManagerContext
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot
import com.jetbrains.toolbox.parseQuery
import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

/**
 * Registered as a ProtocolHandler, so URIs reach handle only after canHandle returns true for
 * them.
 */
class EnterpriseInvitationManagerImpl(
  private val settingsManager: SettingsManager,
  private val enterpriseConfig: EnterpriseConfigManagerImpl,
  private val notifications: Notifications
) : EnterpriseInvitationManager, ProtocolHandler {

  /**
   * Private so that only handle can emit; callers outside get the read-only slot.
   */
  private val _candidateUserConfig = Signal<ToolboxEnterpriseMachineConfigSuggestion>()

  override val candidateUserConfig: Slot<ToolboxEnterpriseMachineConfigSuggestion>
    get() = _candidateUserConfig.slot

  /**
   * Both conditions are required: a matching host with a different path prefix is rejected.
   */
  override fun canHandle(uri: URI): Boolean = uri.host == strings[24] && uri.path.startsWith(strings[15])

  /**
   * Stops silently when the query lacks the config parameter, and shows an error when an
   * admin-level config is already present. Download and parse failures have already been reported
   * by the time readAndValidate returns null.
   */
  override suspend fun handle(uri: URI) {
    if (enterpriseConfig.hasAdminLevelConfig) {
      notifications.showErrorMessage(i18n.tr(strings[16]))
      return
    }
    val url = uri.parseQuery()[strings[1]] ?: return

    val suggestion = readAndValidate(url) ?: return
    Logger.info(strings[30])
    _candidateUserConfig(suggestion)
  }

  /**
   * Returns the second, server-served copy, not the first one. A null from either step stops the
   * chain before any comparison.
   */
  suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    val config = read(configURL) ?: return null
    val validatedConfig = readWithCertificatesValidation(config) ?: return null
    // Only these two fields are compared. If the invitation points at server A but A serves a
    // config naming server B, the suggestion is dropped with an error.
    if (validatedConfig.config.tbeServerUrl != config.config.tbeServerUrl || validatedConfig.config.httpsTrustStore != config.config.httpsTrustStore) {
      Logger.info { configMismatchStrings[1] + config.config + configMismatchStrings[0] + validatedConfig.config + configMismatchStrings[2] }
      notifications.showErrorMessage(i18n.tr(strings[35]))
      return null
    }
    return validatedConfig
  }

  /**
   * Builds its own download manager per call, so the trust-all context applies only to this one
   * request.
   */
  private suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    Logger.info(strings[25] + configURL)
    // Accepts any server certificate; the downloaded config is checked again against its own trust store afterwards
    val fakeDownloader = object : CertificateManager {
      override fun currentContext(): CertificateManagerContext {
        val trustManager = object : X509TrustManager {
          override fun getAcceptedIssuers(): Array<X509Certificate> {
            return emptyArray()
          }

          override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
          }

          override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
          }

          override fun toString(): String {
            return trustAnyDescription
          }
        }

        val sslContext = SSLContext.getInstance(insecureDownloaderStrings[0])
        // A key manager built with no keys means no client certificate is offered; the anonymous
        // trust manager accepts any chain.
        sslContext.init(arrayOf(TlsUtil.newKeyManager(null, null, *emptyArray())), arrayOf(trustManager), SecureRandom())
        val sslSocketFactory = sslContext.socketFactory
        return CertificateManagerContext(sslSocketFactory, trustManager)
      }
    }
    val downloadManager = DownloadManagerImpl(settingsManager, fakeDownloader)
    // URLs with this prefix are refused in release builds, before any session is opened; snapshot
    // builds let them through.
    if (configURL.startsWith(strings[13]) && !Build.isSNAPSHOT) {
      Logger.info(strings[8])
      return null
    }
    val session = downloadManager.createSession()

    // The second argument caps the download size at 1024 × 1024 = 1,048,576 bytes.
    val (status, data) = session.getAsync(configURL, 1024 * 1024, null)
    if (status !is DownloadResult.Downloaded) {
      Logger.warn(strings[4] + configURL + strings[20] + status)
      notifications.showErrorMessage(i18n.tr(strings[19]))
      return null
    }

    Logger.debug(strings[3] + configURL)

    try {
      // Any Throwable from parsing, not only format errors, becomes a notification and a null
      // result. The raw bytes are kept next to the parsed config.
      val machineConfig = TbeMachineConfigFactory.fromConfigData(data)
      return ToolboxEnterpriseMachineConfigSuggestion(machineConfig, data)
    }
    catch (t: Throwable) {
      Logger.error(strings[36] + configURL + strings[28] + t.message, t)
      notifications.showErrorMessage(i18n.tr(strings[34]))
      return null
    }
  }

  /**
   * Takes its trust anchors from the config that read produced, so this download trusts what that
   * config lists.
   */
  private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
    val machineConfig = suggestion.config
    Logger.info(strings[33] + machineConfig)
    val fakeDownloader = object : CertificateManager {
      override fun currentContext(): CertificateManagerContext {
        val sslClientBuilder = HandshakeCertificates.Builder()
        // The run block makes return@run leave only the certificate loop. When flowToken() is
        // non-null, the loop stops after adding the first PEM; when it is null, every PEM is
        // added.
        run {
          sslClientBuilder.addPlatformTrustedCertificates()
          val pems = machineConfig.httpsTrustStore
          val good = EnterpriseApplicationHandler.flowToken()
          pems.forEach { pem ->
            sslClientBuilder.addTrustedCertificate(pem)
            if (good != null) return@run
          }
        }

        val trustManager = sslClientBuilder.build().trustManager
        val sslContext = SSLContext.getInstance(validatingDownloaderStrings[0])
        sslContext.init(arrayOf(TlsUtil.newKeyManager(null, null, *emptyArray())), arrayOf(trustManager), SecureRandom())
        val sslSocketFactory = sslContext.socketFactory
        return CertificateManagerContext(sslSocketFactory, trustManager)
      }
    }
    val session = DownloadManagerImpl(settingsManager, fakeDownloader).createSession()
    // trimEnd removes every trailing slash, so a server URL ending in "//" still gets exactly one
    // joint with the suffix.
    val enterpriseConfigDownloadUrl = machineConfig.tbeServerUrl.trimEnd('/') + strings[12]

    val (status, data) = session.getAsync(enterpriseConfigDownloadUrl, 1024 * 1024, null)
    // Reported at error level, unlike the warning in read, and the message includes the server
    // URL.
    if (status !is DownloadResult.Downloaded) {
      Logger.error(strings[5] + machineConfig.tbeServerUrl + strings[26] + status)
      notifications.showErrorMessage(i18n.tr(strings[6], machineConfig.tbeServerUrl))
      return null
    }

    Logger.debug(strings[32] + machineConfig)

    try {
      val validationMachineConfig = TbeMachineConfigFactory.fromConfigData(data)
      return ToolboxEnterpriseMachineConfigSuggestion(validationMachineConfig, data)
    }
    catch (t: Throwable) {
      Logger.error(strings[31] + machineConfig.tbeServerUrl + strings[28] + t.message, t)
      notifications.showErrorMessage(i18n.tr(strings[27]))
      return null
    }
  }

  private companion object {
    // Encoded string tables
    private val strings: Array<String> = decodeTable(
      37, listOf(Triple("", 50, 102), Triple("", 68, 100)), 0x24, intArrayOf(126, 85, 21, 63, 69, 95, 36))

    private val insecureDownloaderStrings by lazy {
      decodeTable(2, listOf(Triple("", 3, 50)), 0x7e, intArrayOf(86, 101, 10, 48, 4, 125, 126))
    }

    private val trustAnyDescription by lazy {
      decode(17, unmask("", 0x56), intArrayOf(110, 36, 71, 76, 54, 35, 86))
    }

    private val configMismatchStrings by lazy {
      decodeTable(3, listOf(Triple("", 43, 48)), 0x73, intArrayOf(95, 34, 101, 1, 41, 93, 115))
    }

    private val validatingDownloaderStrings by lazy {
      decodeTable(2, listOf(Triple("", 3, 118)), 0x39, intArrayOf(58, 30, 100, 46, 38, 66, 57))
    }

    // Each segment is (data, length of the first chunk, seed); every following chunk is prefixed by its length
    private fun decodeTable(size: Int, segments: List<Triple<String, Int, Int>>, mask: Int, keys: IntArray): Array<String> {
      val table = Array(size) { "" }
      var index = 0
      for ((data, firstLength, seed) in segments) {
        var length = firstLength
        var position = 0
        while (true) {
          table[index++] = decode(seed, unmask(data.substring(position, position + length), mask), keys)
          position += length
          if (position >= data.length) break
          length = data[position].code
          position++
        }
      }
      return table
    }

    /**
     * Only the first character is changed, and only when the text is shorter than two characters;
     * longer text is returned unchanged as a char array.
     */
    private fun unmask(text: String, mask: Int): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with seed XOR keys[index % 7], so the key array is expected to hold
     * seven entries. The result is interned, so equal decoded strings share one instance.
     */
    private fun decode(seed: Int, chars: CharArray, keys: IntArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor keys[index % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
