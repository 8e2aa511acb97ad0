/*
 * Returns a suspending callback that hands the captured item to a handler's onApplicationRefresh.
 */
package com.jetbrains.toolbox

fun saveChannelSettingsLambda(localItem: LocalFeedItem): suspend (ApplicationHandler) -> Unit = { handler ->
    handler.onApplicationRefresh(localItem)
}
