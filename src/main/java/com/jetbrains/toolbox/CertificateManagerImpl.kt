/*
 * Keeps one TLS socket factory and trust manager that trust the platform's certificates, OS
 * certificate stores, a user keystore file from the settings and the enterprise trust store, and
 * rebuilds them whenever the keystore settings or the enterprise config change. Connections read
 * the latest pair through currentContext. Certificates the user has not yet decided on are held as
 * pending under a short alias and announced through onUntrustedCertificatePrompt.
 * acceptCertificate then either records the rejection by fingerprint or writes the certificate
 * into the keystore file and rebuilds the trust setup, so later handshakes accept it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.util.onChange
import com.jetbrains.toolbox.util.sha256
import com.jetbrains.toolbox.util.fingerprint
import compose.components.ifNullOrEmpty
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class CertificateManagerImpl(
    private val settingsManager: SettingsManagerImpl,
    private val enterpriseManager: EnterpriseConfigManager
) : CertificateManager {

    /**
     * Bundles the socket factory with the trust manager built alongside it, so one volatile write
     * swaps both together and readers never see a mix of two builds.
     */
    private class Context(val socketFactory: SSLSocketFactory, val trustManager: CustomTrustManager)

    @Volatile
    private var context: Context? = null

    /**
     * Returns null until the first setupTrustManager run has finished without error.
     */
    override fun currentContext() = context?.let { CertificateManagerContext(it.socketFactory, it.trustManager as X509TrustManager) }

    /**
     * Keyed by the alias built in addPendingCertificate; an entry stays until acceptCertificate
     * removes it, whatever the decision.
     */
    private val pendingCertificates: MutableMap<String, X509Certificate> = mutableMapOf()
    /**
     * Hex SHA-256 fingerprints of declined certificates, held only in this instance's memory.
     */
    private val rejectedCertificates: MutableSet<String> = mutableSetOf()

    init {
        // Builds the initial trust setup; the two collectors below rebuild it on later changes
        // only.
        settingsManager.launch {
            setupTrustManager()
        }

        settingsManager.launch {
            // keystore related changes in toolbox settings
            settingsManager.settings.onChange { old, new ->
                if (old.network.keystore != new.network.keystore) {
                    setupTrustManager()
                }
            }
        }

        enterpriseManager.launch {
            // enterprise config changes
            enterpriseManager.solidConfig.onChange { old, new ->
                if (old != new) {
                    setupTrustManager()
                }
            }
        }
    }

    private val emitUntrustedCertificatePrompt = Signal<CertificateTrustRequest>()

    /**
     * Each store is added to one builder, and context is assigned only after the SSL context is
     * built. Any failure therefore leaves the previous context in place. The per-OS stores have
     * their own catch blocks, so a broken OS store is logged and skipped, while a failure loading
     * the user keystore file escapes to the outer catch and publishes nothing.
     */
    private suspend fun setupTrustManager() = runInterruptible {
        try {
            val builder = HandshakeCertificates.Builder()

            builder.addPlatformTrustedCertificates()

            if (OS.isMac) {
                try {
                    // The keystore type comes from the string table; load(null, null) opens a
                    // system store that needs no stream or password.
                    trustSetupStrings[3].let { keystoreName ->
                        val keystore = KeyStore.getInstance(keystoreName)
                        keystore.load(null, null)
                        addCertificatesFromKeystore(builder, keystore, trustSetupStrings[9])
                    }
                } catch (error: Throwable) {
                    Logger.error(trustSetupStrings[8] + error.message)
                }
            }

            if (OS.isWindows) {
                try {
                    val keystore = KeyStore.getInstance(trustSetupStrings[10], trustSetupStrings[18])
                    keystore.load(null, null)
                    addCertificatesFromKeystore(builder, keystore, trustSetupStrings[6])
                } catch (error: Throwable) {
                    Logger.error(trustSetupStrings[19] + error.message)
                }

                try {
                    val keystore = KeyStore.getInstance(trustSetupStrings[7], trustSetupStrings[5])
                    keystore.load(null, null)
                    addCertificatesFromKeystore(builder, keystore, trustSetupStrings[17])
                } catch (error: Throwable) {
                    Logger.error(trustSetupStrings[4] + error.message)
                }
            }

            // The user keystore is read only when a location is set and the file exists; a missing
            // file is skipped without a log entry.
            val settings = settingsManager.settings.value.network.keystore
            val keystoreFile = settings?.location.orEmpty()
            if (!keystoreFile.isNullOrEmpty())  {
                val keyStoreFile = File(keystoreFile)
                if (keyStoreFile.exists()) {
                    Logger.warn(trustSetupStrings[14] + keyStoreFile)

                    val keystorePass = settings?.password.orEmpty()

                    val keyStore = KeyStore.getInstance(keyStoreFile, keystorePass.toCharArray())
                    addCertificatesFromKeystore(builder, keyStore, trustSetupStrings[12])
                }
            }

            // certificates from the enterprise config
            val config = enterpriseManager.solidConfig.value
            config?.httpsTrustStore?.forEach {
                builder.addTrustedCertificate(it)
            }

            val certificates: HandshakeCertificates = builder.build()

            // The wrapper gets this manager, so it can hand untrusted certificates back to it.
            val trustManager = CustomTrustManager(certificates.trustManager, this@CertificateManagerImpl)
            // A key manager with no key or chain, so the context offers no client certificate.
            val keyManager = TlsUtil.newKeyManager(null, null, *emptyArray<X509Certificate>())
            val sslContext: SSLContext = SSLContext.getInstance(trustSetupStrings[11])
            sslContext.init(arrayOf(keyManager), arrayOf(trustManager), SecureRandom())
            val socketFactory: SSLSocketFactory = sslContext.socketFactory

            context = Context(socketFactory, trustManager)
        } catch (e: Throwable) {
            Logger.error(e, trustSetupStrings[20])
        }
    }

    /**
     * Only X509 entries that pass checkValidity at load time are trusted. Expired or not-yet-valid
     * ones are logged at debug level, and non-X509 entries at error level. The final log reports
     * how many were added, labelled with type.
     */
    private fun addCertificatesFromKeystore(builder: HandshakeCertificates.Builder, trustedCertificates: KeyStore, type: String) {
        var loadedCertificates = 0
        for (alias in trustedCertificates.aliases()) {
            val certificate = trustedCertificates.getCertificate(alias)
            if (certificate is X509Certificate) {
                try {
                    certificate.checkValidity()
                    Logger.trace("${strings[26]}$type${strings[21]}$alias${strings[36]}${certificate.subjectDN}")
                    builder.addTrustedCertificate(certificate)
                    loadedCertificates++
                } catch (error: Throwable) {
                    Logger.debug("${strings[7]}$alias${strings[13]}${certificate.subjectDN}${strings[11]}${error.message}")
                }
            } else {
                Logger.error("${strings[37]}$alias${strings[20]}")
            }
        }
        Logger.info("${strings[22]}$loadedCertificates $type${strings[16]}")
    }

    /**
     * The pending entry is removed before any work, so if storing fails the certificate must come
     * back through addPendingCertificate to be asked about again.
     */
    suspend fun acceptCertificate(alias: String, accept: Boolean) {
        val certificate = pendingCertificates.remove(alias)
        if (certificate == null) {
            Logger.error(strings[4] + alias)
            return
        }

        // Declining stores the fingerprint so that addPendingCertificate ignores the same
        // certificate from then on.
        if (!accept) {
            val data = sha256(certificate.encoded)
            rejectedCertificates.add(data.toHex())
            Logger.info(strings[15] + alias + strings[25])
            return
        }

        try {
            Logger.info(strings[39] + alias + strings[19] + certificate)

            var keystoreFile = File(settingsManager.settings.value.network.keystore?.location.orEmpty())
            if (keystoreFile.path.isNotEmpty() && keystoreFile.exists()) {
                // use existing
            } else {
                // create default
                keystoreFile = settingsManager.settingsFile.parentFile / strings[17]
                settingsManager.settings.update {
                    it.copy(
                        network = it.network.copy(
                            keystore = com.jetbrains.toolbox.datamodel.KeystoreSettings(
                                location = keystoreFile.absolutePath,
                                password = it.network.keystore?.password.ifNullOrEmpty(strings[6]),
                            )
                        )
                    )
                }
            }

            val keystorePass = settingsManager.settings.value.network.keystore?.password.orEmpty()

            // Right after the default path is chosen the file does not exist yet, so an empty
            // keystore is created with the same password that will protect the saved file.
            val keyStore = if (keystoreFile.exists())
                KeyStore.getInstance(keystoreFile, keystorePass.toCharArray())
            else
                KeyStore.getInstance(strings[8]).apply { load(null, keystorePass.toCharArray()) } // new empty

            // setCertificateEntry overwrites any entry already stored under this alias.
            keyStore.setCertificateEntry(alias, certificate)
            keystoreFile.outputStream().use { keyStore.store(it, keystorePass.toCharArray()) }

            // Rebuilding re-reads the file just written, so the new certificate is trusted for
            // later handshakes.
            setupTrustManager()
        } catch (error: Throwable) {
            Logger.warn(error, strings[5] + alias)
        }
    }

    /**
     * Compares against the accepted issuers of the trust manager inside the current wrapper; false
     * when no context has been built yet.
     */
    fun isKnownCertificate(certificate: X509Certificate): Boolean = context?.trustManager?.trustManager?.acceptedIssuers?.contains(certificate) == true

    suspend fun addPendingCertificate(certificate: X509Certificate) {
        val fingerprint = sha256(certificate.encoded)
        if (rejectedCertificates.contains(fingerprint.toHex())) return // silently ignore rejected certificates

        // Check if the certificate is expired
        val now = Instant.now()
        val notAfter = certificate.notAfter.toInstant()
        val notBefore = certificate.notBefore.toInstant()
        // Certificates outside their validity window are logged and dropped, and the user is never
        // prompted for them.
        if (notAfter.isBefore(now) || notBefore.isAfter(now)) {
            Logger.info(strings[38] + certificate.subjectDN.name + strings[9] + certificate.notBefore + strings[23] + certificate.notAfter)
            return
        }

        // Strips the characters matched by the table's pattern from the subject DN, lowercases it
        // and keeps seven characters, then appends eight hex characters of the fingerprint. For
        // example, a stripped subject "abcdefghij" with fingerprint hex starting "1a2b3c4d" gives
        // "abcdefg1a2b3c4d". The same certificate always maps to the same alias, so offering it
        // again replaces the pending entry.
        val alias = certificate.subjectDN.name
            .replace(Regex(strings[14]), "")
            .lowercase()
            .take(7) + fingerprint.toHex().take(8)

        pendingCertificates[alias] = certificate

        Logger.info("${strings[29]}$alias")
        emitUntrustedCertificatePrompt(CertificateTrustRequest(alias, certificate.subjectDN.name, certificate.issuerDN.name, "${certificate.notBefore}", "${certificate.notAfter}", fingerprint(fingerprint)))
    }

    val onUntrustedCertificatePrompt: Slot<CertificateTrustRequest> get() = emitUntrustedCertificatePrompt.slot

    private companion object {
        // encoded string tables, decoded once when the class is loaded
        private val strings = decodeTable(40, intArrayOf(111, 18, 96, 97, 41, 47, 32), 0x20, Triple("", 19, 4), Triple("", 12, 54))
        private val trustSetupStrings = decodeTable(21, intArrayOf(56, 25, 81, 122, 117, 64, 64), 0x40, Triple("", 14, 96), Triple("", 29, 8))

        // each blob is a sequence of segments; every segment after the first is prefixed by its length
        private fun decodeTable(size: Int, mask: IntArray, singleMask: Int, vararg parts: Triple<String, Int, Int>): Array<String> {
            val table = arrayOfNulls<String>(size)
            var count = 0
            for ((blob, firstLength, key) in parts) {
                var length = firstLength
                var index = -1
                while (true) {
                    index++
                    table[count++] = decode(blob.substring(index, index + length), key, mask, singleMask)
                    index += length
                    if (index >= blob.length) break
                    length = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Each character is XORed with key xor mask[i % 7], so the mask repeats every seven
         * characters. A one-character segment is first also XORed with singleMask. Results are
         * interned.
         */
        private fun decode(segment: String, key: Int, mask: IntArray, singleMask: Int): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleMask).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
