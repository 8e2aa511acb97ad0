// Stand-in for an outside library (the enterprise server's machine config reader) that no package
// registry serves: only the members that this program calls, reading the config for real.
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

/**
 * The machine config that ties this program to an enterprise server.
 */
interface TbeMachineConfig {
    val tbeServerUrl: String
    val companyName: String
    val companyLogoUrl: String?
    val httpsTrustStore: List<X509Certificate>
}
