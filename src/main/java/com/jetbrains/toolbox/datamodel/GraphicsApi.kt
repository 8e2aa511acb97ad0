/*
 * Serializable graphics backends. AVAILABLE is built once when the companion is initialized, using
 * JNA's Platform checks: Default comes first, then Direct3D on Windows or Metal on macOS, then
 * OpenGL and Software.
 */
package com.jetbrains.toolbox.datamodel

import com.sun.jna.Platform
import kotlinx.serialization.Serializable

@Serializable
enum class GraphicsApi {
    Default,
    Software,
    OpenGL,
    Direct3D,
    Metal;

    companion object {
        // The APIs that can be chosen on this platform
        val AVAILABLE: List<GraphicsApi> = when {
            Platform.isWindows() -> listOf(Default, Direct3D, OpenGL, Software)
            Platform.isMac() -> listOf(Default, Metal, OpenGL, Software)
            else -> listOf(Default, OpenGL, Software)
        }
    }
}
