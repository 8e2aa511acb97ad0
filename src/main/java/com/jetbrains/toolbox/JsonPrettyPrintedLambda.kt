/*
 * Configures a JSON builder so that encoding includes properties equal to their defaults.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

private object JsonPrettyPrintedLambda : Function1<JsonBuilder, Unit> {
    override fun invoke(it: JsonBuilder) {
        it.encodeDefaults = true
    }
}
