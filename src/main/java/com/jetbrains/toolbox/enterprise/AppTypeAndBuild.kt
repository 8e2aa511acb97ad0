/*
 * Holds an application type and build string as one kotlinx-serializable value.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
class AppTypeAndBuild(
  val appType: String,
  val build: String
)
