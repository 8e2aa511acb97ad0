/*
 * Serializable enumeration of eight application package kinds; by default the JSON form is each
 * constant's exact name.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationPackageType {
    Unknown,
    Zip,
    TarGz,
    Nsis,
    Dmg,
    AppImage,
    Run,
    Copy
}
