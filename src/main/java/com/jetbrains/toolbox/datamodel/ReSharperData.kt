/*
 * Serializable argument lists for a first install, for later installs and for uninstalling, each
 * empty when absent from the JSON.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReSharperData(
    @SerialName("first_install_args") val firstInstallArgs: List<String> = listOf(),
    @SerialName("subsequent_install_args") val subsequentInstallArgs: List<String> = listOf(),
    @SerialName("uninstall_args") val uninstallArgs: List<String> = listOf()
)
