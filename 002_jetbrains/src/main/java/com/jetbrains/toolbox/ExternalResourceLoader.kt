package com.jetbrains.toolbox

/**
 * Loads the images and other resources that HTML views refer to, within a session of a view.
 */
interface ExternalResourceLoader {
    fun startSession()

    fun endSession()

    suspend fun load(src: String): ByteArray
}
