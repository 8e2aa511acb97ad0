/*
 * Configures a Json builder to skip unknown keys, accept lenient input and write default values.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.json.JsonBuilder

object JsonConfigLambda : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.encodeDefaults = true
    }
}
