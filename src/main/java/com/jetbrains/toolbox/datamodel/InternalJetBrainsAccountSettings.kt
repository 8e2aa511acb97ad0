/*
 * Holds three mutable string settings as one kotlinx-serializable value.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InternalJetBrainsAccountSettings(
  var base_url: String,
  var config_url: String,
  var oauth2_client_id: String
)
