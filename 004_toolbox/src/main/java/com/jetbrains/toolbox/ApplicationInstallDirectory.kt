package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

/**
 * The directory that holds the installed tools: the one chosen in the settings, else the default.
 */
fun SelfSettings.getApplicationInstallDirectory(): String =
    install_location?.takeIf { it.isNotEmpty() } ?: StandardPaths.appDataLocationFile.absolutePath

fun SelfSettings.setApplicationInstallDirectory(path: String): SelfSettings =
    copy(install_location = path)
