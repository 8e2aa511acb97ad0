/*
 * Serializable enumeration of three operating systems: Windows, Mac and Linux.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteOs {
    Windows,
    Mac,
    Linux
}
