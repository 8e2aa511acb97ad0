/*
 * Holds a keystore's location and password as two mutable string properties.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer that uses these property names as keys.
 */
@Serializable
data class KeystoreSettings(
    var location: String,
    var password: String
)
