package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import kotlinx.serialization.Serializable

/**
 * Describes the client platform, the Toolbox version and the tools of an enterprise settings request.
 * Platform and version fields default to the values of the running client.
 */
@Serializable
class EnterpriseSettingsRequest(
	val os: String = OS.type,
	val osVersion: String = OS.fullKernelVersion,
	val arch: String = OS.cpuArch,
	val toolboxVersion: String = Build.version,
	val tools: List<AppTypeAndBuild>,
	)
