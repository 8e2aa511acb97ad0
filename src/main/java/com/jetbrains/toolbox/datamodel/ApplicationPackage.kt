/*
 * Describes one downloadable package for a remote OS as a serializable record, mapping several
 * fields to renamed JSON keys, and turns itself back into a JSON tree through a shared parser.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Keys absent from input fall back to the defaults below.
 */
@Serializable
data class ApplicationPackage(
    val os: RemoteOs,
    val type: ApplicationPackageType,
    val url: String,
    val size: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),
    @SerialName("strip_directories") val stripDirectories: Int = 0,
    val command: String = "",
    val arguments: List<String> = emptyList(),
    val requirements: JsonObject? = null,
    @SerialName("scan-for-app") val lookingAppUnderInstallDir: Boolean = true,
    @SerialName("desktop_file_additional_entries") val osLinksPostfixes: JsonObject? = null
) {
    /**
     * Only the type is checked; any type other than Unknown makes the package valid.
     */
    fun isValid(): Boolean = type !== ApplicationPackageType.Unknown
    fun toJson(): JsonElement {
        // The output follows SelfSettings.parser's configuration.
        return SelfSettings.parser.encodeToJsonElement(serializer(), this)
    }
}
