/*
 * Declares one method that returns a CertificateManagerContext or null.
 */
package com.jetbrains.toolbox

interface CertificateManager {
    fun currentContext(): CertificateManagerContext?
}
