/*
 * Serializable record of a repository's identity, description, state and optional latest activity.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepo(
  val id: String,
  val name: String,
  val description: String,
  val state: String,
  val latestActivity: LatestActivity?,
)
