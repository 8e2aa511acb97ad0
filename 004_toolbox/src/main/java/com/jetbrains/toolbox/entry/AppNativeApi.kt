package com.jetbrains.toolbox.entry

/**
 * What the running program offers its launcher: messages and URLs handed on from a second
 * instance, a request to show the window, and whether the process should end after start.
 */
interface AppNativeApi {
   fun handleMessageFromSecondInstance(message: String)

   fun handleUrl(url: String)

   fun openWindow()

   fun shouldExitAfterInit(): Boolean
}
