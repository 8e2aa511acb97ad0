/*
 * Returns the install location from settings, falling back to the app data directory when it is
 * unset or empty. The setter returns a copy rather than changing the settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

fun SelfSettings.getApplicationInstallDirectory(): String =
    install_location?.takeIf { it.isNotEmpty() } ?: StandardPaths.appDataLocationFile.absolutePath

fun SelfSettings.setApplicationInstallDirectory(path: String): SelfSettings =
    copy(install_location = path)
