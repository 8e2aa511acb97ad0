/*
 * Returns a suspending callback that passes the previous item, the current item and the progress
 * to a handler's onApplicationChanged.
 */
package com.jetbrains.toolbox

fun rollbackApplicationLambda(
    prevActual: LocalFeedItem,
    actualItem: LocalFeedItem,
    lifetime: ActionProgress
): suspend (ApplicationHandler) -> Unit = { handler ->
    handler.onApplicationChanged(prevActual, actualItem, lifetime)
}
