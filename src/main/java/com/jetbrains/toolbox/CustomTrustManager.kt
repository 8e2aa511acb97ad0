/*
 * Wraps a platform trust manager and delegates every check to it. When a server chain is rejected,
 * the leaf certificate is queued with the certificate manager in the background and the original
 * exception is still thrown, so the connection fails either way.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CustomTrustManager(
    val trustManager: X509TrustManager,
    private val certificateManager: CertificateManagerImpl
) : X509TrustManager {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        trustManager.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Only the first certificate in the chain is queued, and the launch does not delay the
            // rethrow.
            chain?.firstOrNull()?.let { certificate ->
                scope.launch { certificateManager.addPendingCertificate(certificate) }
            }
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = trustManager.acceptedIssuers
}
