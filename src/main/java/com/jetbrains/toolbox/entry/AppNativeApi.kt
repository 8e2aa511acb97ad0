/*
 * Declares callbacks for messages from a second instance, URLs, opening the window, and whether to
 * exit after startup.
 */
package com.jetbrains.toolbox.entry

interface AppNativeApi {
   fun handleMessageFromSecondInstance(message: String)

   fun handleUrl(url: String)

   fun openWindow()

   fun shouldExitAfterInit(): Boolean
}
