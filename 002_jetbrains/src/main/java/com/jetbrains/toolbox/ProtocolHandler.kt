package com.jetbrains.toolbox

import java.net.URI

/**
 * Handles the program's URL commands.
 */
interface ProtocolHandler {
    fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}
