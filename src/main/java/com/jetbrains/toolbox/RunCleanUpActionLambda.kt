/*
 * Returns a suspending callback that hands the captured item to a handler's onApplicationRemoved.
 */
package com.jetbrains.toolbox

fun runCleanUpActionLambda(it: LocalFeedItem): suspend (ApplicationHandler) -> Unit = { handler ->
    handler.onApplicationRemoved(it)
}
