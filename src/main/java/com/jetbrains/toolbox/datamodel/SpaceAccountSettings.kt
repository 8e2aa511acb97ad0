/*
 * Holds an account's OAuth URL, OAuth2 client id and id as mutable, serializable fields.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The serialized keys match the property names exactly, underscores included.
 */
@Serializable
data class SpaceAccountSettings(var oauth_url: String,
                                var oauth2_client_id: String,
                                var id: String)
