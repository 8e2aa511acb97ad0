/*
 * Records whether a version option is selected, with nullable channel settings.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateVersion(val selected: Boolean, val settings: ChannelSettings?)
