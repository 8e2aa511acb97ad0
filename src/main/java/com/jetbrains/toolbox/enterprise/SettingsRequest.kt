/*
 * Holds a serializable request whose OS, kernel version, architecture and Toolbox version default
 * from OS and Build, plus a tool list.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import kotlinx.serialization.Serializable

/**
 * Only tools has no default, so every caller must supply it.
 */
@Serializable
class SettingsRequest(
  val os: String = OS.type,
  val osVersion: String = OS.fullKernelVersion,
  val arch: String = OS.cpuArch,
  val toolboxVersion: String = Build.version,
  val tools: List<AppTypeAndBuild>,
)
