/*
 * Loads external resources by source string, with calls that open and close a session.
 */
package com.jetbrains.toolbox

interface ExternalResourceLoader {
    fun startSession()

    fun endSession()

    suspend fun load(src: String): ByteArray
}
