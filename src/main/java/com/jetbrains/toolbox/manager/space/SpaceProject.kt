/*
 * Holds one project's identifying text and repositories, encodable through kotlinx.serialization.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProject(
  val id: String,
  val name: String,
  val description: String,
  val repos: List<SpaceRepo>
)
