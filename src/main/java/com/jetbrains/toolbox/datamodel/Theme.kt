/*
 * Serializable UI theme choice: Light, Dark or System.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class Theme {
    Light,
    Dark,
    System
}
