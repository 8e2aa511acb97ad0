/*
 * Holds a profile's username and name as a data class that kotlinx.serialization can encode and
 * decode.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProfileDetails(val username: String, val name: ProfileName)
