/*
 * Returns a setter that replaces a ChannelSettings filter with the converted captured filter, and
 * the conversion runs again on every call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

fun skipUpdateLambda(filter: LocalApplicationsFilter): (ChannelSettings) -> Unit = {
    it.filter = filter.toFilterInSettings()
}
