/*
 * Serializable settings for an authenticated plugins repository. They hold a required base URL, an
 * optional authenticator, a relative path to a plugins XML, and lists of VM option prefixes to
 * remove and options to add, all under snake_case JSON names.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJAuthenticatedPluginsRepoInfo(
    @SerialName("base_url") val baseUrl: String,
    val auth: Authenticator? = null,
    @SerialName("plugins_xml_relative_path") val pluginsXmlRelativePath: String = "",
    @SerialName("vmoptions_prefixes_to_remove") val vmOptionsPrefixesToRemove: List<String> = listOf(),
    @SerialName("vmoptions_to_add") val vmOptionsToAdd: List<String> = listOf()
)
