/*
 * Returns a setter that overwrites installAutomatically on any ChannelSettings it receives with
 * the captured flag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

fun setAutoUpdateAllToolsLambda(autoUpdate: Boolean): (ChannelSettings) -> Unit = {
    it.installAutomatically = autoUpdate
}
