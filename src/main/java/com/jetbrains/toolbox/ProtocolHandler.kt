/*
 * Handles URIs: canHandle tells whether this handler applies, then the suspending handle processes
 * the URI.
 */
package com.jetbrains.toolbox

import java.net.URI

interface ProtocolHandler {
    fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}
