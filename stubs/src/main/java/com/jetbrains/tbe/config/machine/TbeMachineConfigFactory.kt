// Stand-in for an outside library (the enterprise server's machine config reader) that no package
// registry serves: only the members that this program calls, reading the config for real.
package com.jetbrains.tbe.config.machine

import java.io.ByteArrayInputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Reads a machine config: a JSON object with `tbeServerUrl` (an http or https URL), `companyName`,
 * an optional `companyLogoUrl` and an optional `httpsTrustStore`, a list of PEM certificates that the
 * server's https connections are checked against. Throws [IllegalArgumentException] on a malformed config.
 */
object TbeMachineConfigFactory {

    fun fromConfigLocation(path: Path): TbeMachineConfig = fromConfigData(Files.readAllBytes(path))

    fun fromConfigData(data: ByteArray): TbeMachineConfig = fromConfigData(data.toString(Charsets.UTF_8))

    fun fromConfigData(data: String): TbeMachineConfig {
        val root = try {
            Json.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("Machine config is not a JSON object: ${e.message}", e)
        }

        val serverUrl = root.string("tbeServerUrl")?.trim()
            ?: throw IllegalArgumentException("Machine config has no tbeServerUrl")
        val scheme = try {
            URI(serverUrl).scheme?.lowercase()
        } catch (e: Exception) {
            throw IllegalArgumentException("Machine config has a malformed tbeServerUrl: $serverUrl", e)
        }
        require(scheme == "https" || scheme == "http") { "Machine config's tbeServerUrl is not an http(s) URL: $serverUrl" }

        val trustStore = when (val pems = root["httpsTrustStore"]) {
            null -> emptyList()
            is JsonArray -> pems.map { readCertificate((it as? JsonPrimitive)?.contentOrNull ?: throw IllegalArgumentException("httpsTrustStore holds a non-string entry")) }
            else -> throw IllegalArgumentException("httpsTrustStore is not a list")
        }

        return MachineConfig(
            tbeServerUrl = serverUrl,
            companyName = root.string("companyName") ?: "",
            companyLogoUrl = root.string("companyLogoUrl"),
            httpsTrustStore = trustStore
        )
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun readCertificate(pem: String): X509Certificate = try {
        CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(pem.trim().toByteArray(Charsets.US_ASCII))) as X509Certificate
    } catch (e: Exception) {
        throw IllegalArgumentException("httpsTrustStore holds an unreadable certificate: ${e.message}", e)
    }

    private data class MachineConfig(
        override val tbeServerUrl: String,
        override val companyName: String,
        override val companyLogoUrl: String?,
        override val httpsTrustStore: List<X509Certificate>
    ) : TbeMachineConfig
}
