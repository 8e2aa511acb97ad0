/*
 * Describes one quality level: a selected flag, its item and quality, and nullable channel
 * settings.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQualityLevel(
  val selected: Boolean,
  val item: ApplicationManagerModelApplicationQuality,
  val appQuality: ApplicationQuality,
  val settings: ChannelSettings?
)
