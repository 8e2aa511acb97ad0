/*
 * Parses a CMS signed-data stream with Bouncy Castle, hands the embedded content to a
 * caller-supplied function, and only after that function finishes checks the signatures and
 * certificate chains, returning the function's result once the checks pass. Signer certificates
 * must build a PKIX path to one root certificate read lazily from an input stream, with the
 * message's own certificates as intermediates. Signature algorithm names are screened by a prefix
 * allowlist before Bouncy Castle resolves them. Type names, resource names and messages come from
 * string arrays that each holder builds once, at initialization, by XOR-decoding length-prefixed
 * segments.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.tinylog.kotlin.Logger

/**
 * The default root stream is a classpath resource found through this class's class loader; when
 * that lookup returns null, errorResult is called instead. The instance owns the stream, which is
 * closed once the root has been read.
 */
class SignatureManager(trustedRootStream: InputStream = SignatureManager::class.java.classLoader.getResourceAsStream(TRUSTED_ROOT_RESOURCE) ?: errorResult(decodedStrings[17])) {
    /**
     * First read inside the first consumeAndVerify, after the content is consumed; the lazy
     * delegate caches the parsed certificate so the stream is read only once.
     */
    private val trustedRoot: X509Certificate by lazy {
        trustedRootStream.use {
            CertificateFactory.getInstance(TrustedRootStrings.CERTIFICATE_TYPE).generateCertificate(it) as X509Certificate
        }
    }

    /**
     * The consumer runs before any check, so it sees unverified bytes and its side effects happen
     * even if verification later throws; only a normal return means the checks passed. The order
     * is required because the streaming parser computes content digests while the content stream
     * is read, and signer verification needs those digests.
     */
    fun <T> consumeAndVerify(data: InputStream, consume: (InputStream) -> T): T {
        val origin = ApplicationManagerImpl.loopExitMarker()
        val digestCalculatorProvider = BcDigestCalculatorProvider()
        // Building the parser reads the CMS header from data; any failure is logged with its
        // message and passed to errorResult with the cause attached.
        val gen = try {
            CMSSignedDataParser(digestCalculatorProvider, data)
        } catch (t: Throwable) {
            Logger.warn(t, "${decodedStrings[10]}${t.message}")
            errorResult(decodedStrings[5], t)
        }

        // use closes the content stream after consume returns, then the also block runs the
        // checks, so a failed check throws instead of returning the consumer's result.
        return gen.signedContent.contentStream.use { consume(it) }.also {
            // verify signed data signature.
            val store = JcaCertStoreBuilder().addCertificates(gen.certificates).build()
            // A null selector matches every certificate in the store, so this set holds all
            // certificates carried in the message, signer certificates included, as candidate
            // intermediates.
            val intermediateCerts = buildList {
                for (certificate in store.getCertificates(null)) {
                    add(certificate as X509Certificate)
                    if (origin != null) break
                }
            }.toSet()
            val finder = WhitelistedSignatureAlgorithmIdentifierFinder()
            // A message without signer infos is rejected rather than passing with nothing checked.
            val signers = gen.signerInfos.toList().ifEmpty { error(decodedStrings[0]) }
            for ((index, signer) in signers.withIndex()) {
                // The signer ID becomes a certificate selector; if no certificate in the message
                // matches, the error names the signer's position, e.g. 0 for the first signer.
                val cert = store.getCertificates(JcaX509CertSelectorConverter().getCertSelector(signer.sid)).firstOrNull() ?: error("${decodedStrings[12]}$index")
                val verifierBuilder = JcaSignerInfoVerifierBuilder(digestCalculatorProvider).apply {
                    setSignatureAlgorithmFinder(finder)
                }
                // The verifier resolves the signature algorithm through the allowlisting finder,
                // so a disallowed algorithm makes find throw; a false result fails the check with
                // the signer index.
                check(signer.verify(verifierBuilder.build(cert as X509Certificate))) { "${decodedStrings[14]}$index" }

                // A valid signature alone is not enough: the signer certificate must also chain to
                // the trusted root. The path result is ignored; failure surfaces as an exception
                // from the path builder.
                verifyCertificate(cert, setOf(trustedRoot), intermediateCerts)
                if (origin != null) break
            }
        }
    }

    /**
     * Builds a PKIX path from cert to one of the anchors, drawing intermediates from the given
     * set; CertPathBuilder.build throws CertPathBuilderException when no valid path exists.
     */
    private fun verifyCertificate(
        cert: X509Certificate,
        trustedRootCerts: Set<X509Certificate>,
        intermediateCerts: Set<X509Certificate>
    ): PKIXCertPathBuilderResult {
        val origin = ApplicationManagerImpl.loopExitMarker()
        // Create the selector that specifies the starting certificate
        val selector = X509CertSelector().apply { certificate = cert }
        val trustAnchors: Set<TrustAnchor> = buildList {
            for (rootCert in trustedRootCerts) {
                // Null name constraints leave the anchor unconstrained.
                add(TrustAnchor(rootCert, null))
                if (origin != null) break
            }
        }.toSet()
        // Configure and build the certification chain
        return PKIXBuilderParameters(trustAnchors, selector).let {
            // With revocation checking off, path building does not consult CRLs or OCSP.
            it.isRevocationEnabled = false
            // Only certificates from this in-memory collection and the anchors can appear in the
            // path.
            it.addCertStore(CertStore.getInstance(CERT_STORE_TYPE, CollectionCertStoreParameters(intermediateCerts)))

            // Build and verify the certification chain
            CertPathBuilder.getInstance(CERT_PATH_BUILDER_TYPE).build(it) as PKIXCertPathBuilderResult
        }
    }

    /**
     * Wraps Bouncy Castle's default finder so find only resolves names starting with one of six
     * allowed prefixes.
     */
    private class WhitelistedSignatureAlgorithmIdentifierFinder : SignatureAlgorithmIdentifierFinder {
        private val whitelistedAlgNamePrefixes = listOf(
            decodedStrings[9],
            decodedStrings[6],
            decodedStrings[4],
            decodedStrings[2],
            decodedStrings[5],
            decodedStrings[3],
        )

        private val defaultFinder = DefaultSignatureAlgorithmIdentifierFinder()

        override fun find(algName: String): AlgorithmIdentifier {
            // Matching is a case-sensitive prefix test; a name matching none throws
            // IllegalStateException with a message embedding the name.
            check(whitelistedAlgNamePrefixes.any { algName.startsWith(it) }) {
                "${decodedStrings[0]}$algName${decodedStrings[1]}"
            }
            // The default finder does the actual name-to-identifier mapping and can still reject
            // names it does not know.
            return defaultFinder.find(algName)
        }

        private companion object {
            /**
             * The encoded text is a run of segments, each preceded by a character whose code is
             * the segment length; the first length is given directly. Each segment is decoded with
             * a base XOR value and stored in order, then the walk jumps past it to the next length
             * character.
             */
            private val decodedStrings: Array<String> = run {
                val result = Array(10) { "" }
                var index = 0
                var encodedString = ""
                var encodingOffset = encodedString.length
                var currentKeyChar = '\u0014'
                var inputStringStart = -1
                var initialXorValue = 11
                // The pre-increment moves the start from -1 to 0, so with length 20 the substring
                // covers characters 0 through 19.
                var inputString = encodedString.substring(++inputStringStart, inputStringStart + currentKeyChar.code)
                var decodeCommand = -1

                // decodeCommand marks the phase: -1 while walking the first string with base 11,
                // then 0 on a second string with base 61, whose end stops the loop.
                while (true) {
                    val decodedValue = decodeString(initialXorValue, prepareChars(inputString))

                    if (decodeCommand == 0) {
                        result[index++] = decodedValue
                        inputStringStart += currentKeyChar.code

                        if (inputStringStart < encodingOffset) {
                            currentKeyChar = encodedString[inputStringStart]
                        } else {
                            break
                        }
                    } else {
                        result[index++] = decodedValue
                        inputStringStart += currentKeyChar.code
                        if (inputStringStart < encodingOffset) {
                            currentKeyChar = encodedString[inputStringStart]
                            initialXorValue = 11
                            inputString = encodedString.substring(++inputStringStart, inputStringStart + currentKeyChar.code)
                            continue
                        }
                        // First string exhausted: switch to the second, with a first segment
                        // length of 7 and a start of -1 so the next pre-increment lands on index
                        // 0.
                        encodedString = ""
                        encodingOffset = encodedString.length
                        currentKeyChar = '\u0007'
                        inputStringStart = -1
                    }

                    initialXorValue = 61
                    inputString = encodedString.substring(++inputStringStart, inputStringStart + currentKeyChar.code)
                    decodeCommand = 0
                }
                return@run result
            }

            /**
             * Only a one-character segment is altered, by an extra XOR with 0x55; longer ones pass
             * through unchanged.
             */
            private fun prepareChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x55).toChar()
                }
                return chars
            }

            /**
             * XORs each character in place with i xor a key picked by position modulo 7, so the
             * keys repeat every seven characters; index 9 uses the same key as index 2.
             */
            private fun decodeString(i: Int, initialArray: CharArray): String {
                // Rebuild the string using bitwise operations
                for (index in initialArray.indices) {
                    val keyValue = when (index % 7) {
                        0 -> 4
                        1 -> 110
                        2 -> 49
                        3 -> 93
                        4 -> 14
                        5 -> 35
                        else -> 85
                    }

                    initialArray[index] = (initialArray[index].code xor (i xor keyValue)).toChar()
                }

                return String(initialArray)
                    .intern() // Intern the string
            }
        }
    }

    /**
     * Holds the name given to CertificateFactory.getInstance, decoded once from length-prefixed
     * segments with base XOR 90.
     */
    private object TrustedRootStrings {
        private val decodedStrings: Array<String> = run {
            val result = Array(2) { "" }
            var index = 0
            val encodedString = ""
            val encodingOffset = encodedString.length
            var currentKeyChar = 'G'
            var inputStringStart = -1

            while (true) {
                // Single-phase walk: decode a segment, skip past it, and stop once the next length
                // position reaches the end.
                val decodedValue = decodeString(90, prepareChars(encodedString.substring(++inputStringStart, inputStringStart + currentKeyChar.code)))
                result[index++] = decodedValue
                inputStringStart += currentKeyChar.code
                if (inputStringStart >= encodingOffset) {
                    break
                }
                currentKeyChar = encodedString[inputStringStart]
            }
            return@run result
        }

        val CERTIFICATE_TYPE = decodedStrings[1]

        /**
         * Same one-character adjustment as the other holders, with 0x56 as the extra XOR value.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decodeString(i: Int, initialArray: CharArray): String {
            // Rebuild the string using bitwise operations
            for (index in initialArray.indices) {
                val keyValue = when (index % 7) {
                    0 -> 85
                    1 -> 63
                    2 -> 4
                    3 -> 12
                    4 -> 112
                    5 -> 103
                    else -> 86
                }

                initialArray[index] = (initialArray[index].code xor (i xor keyValue)).toChar()
            }

            return String(initialArray)
                .intern() // Intern the string
        }
    }

    /**
     * Holds the 18 strings SignatureManager uses for messages and service names, decoded by the
     * same two-phase walk as the finder's table, with base 8 and then 51.
     */
    private companion object {
        private val decodedStrings: Array<String> = run {
            val result = Array(18) { "" }
            var index = 0
            var encodedString = ""
            var encodingOffset = encodedString.length
            var currentKeyChar = '.'
            var inputStringStart = -1
            var initialXorValue = 8
            var inputString = encodedString.substring(++inputStringStart, inputStringStart + currentKeyChar.code)
            var decodeCommand = -1

            while (true) {
                val decodedValue = decodeString(initialXorValue, prepareChars(inputString))

                if (decodeCommand == 0) {
                    result[index++] = decodedValue
                    inputStringStart += currentKeyChar.code

                    if (inputStringStart < encodingOffset) {
                        currentKeyChar = encodedString[inputStringStart]
                    } else {
                        break
                    }
                } else {
                    result[index++] = decodedValue
                    inputStringStart += currentKeyChar.code
                    if (inputStringStart < encodingOffset) {
                        currentKeyChar = encodedString[inputStringStart]
                        initialXorValue = 8
                        inputString = encodedString.substring(++inputStringStart, inputStringStart + currentKeyChar.code)
                        continue
                    }
                    encodedString = ""
                    encodingOffset = encodedString.length
                    // The second string's first segment is 18 characters long.
                    currentKeyChar = '\u0012'
                    inputStringStart = -1
                }

                initialXorValue = 51
                inputString = encodedString.substring(++inputStringStart, inputStringStart + currentKeyChar.code)
                decodeCommand = 0
            }
            return@run result
        }

        /**
         * Passed to CertPathBuilder.getInstance; the result is cast to PKIXCertPathBuilderResult,
         * so this must name a builder producing PKIX results.
         */
        val CERT_PATH_BUILDER_TYPE = decodedStrings[9]

        /**
         * Passed to CertStore.getInstance with CollectionCertStoreParameters, so it must name a
         * store type accepting those parameters.
         */
        val CERT_STORE_TYPE = decodedStrings[11]

        /**
         * Classpath name of the bundled root certificate, read only by the constructor default.
         */
        val TRUSTED_ROOT_RESOURCE = decodedStrings[13]

        /**
         * Same one-character adjustment as the other holders, with 3 as the extra XOR value.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        /**
         * Same position-keyed XOR as the other decoders, with this holder's own seven-entry key
         * cycle.
         */
        private fun decodeString(i: Int, initialArray: CharArray): String {
            // Rebuild the string using bitwise operations
            for (index in initialArray.indices) {
                val keyValue = when (index % 7) {
                    0 -> 119
                    1 -> 75
                    2 -> 1
                    3 -> 67
                    4 -> 1
                    5 -> 36
                    else -> 3
                }

                initialArray[index] = (initialArray[index].code xor (i xor keyValue)).toChar()
            }

            return String(initialArray)
                .intern() // Intern the string
        }
    }
}
