/*
 * Provides a property delegate that stores its strings unchanged and throws IllegalStateException,
 * naming the property, whenever the property is read.
 */
package com.jetbrains.toolbox

import kotlin.reflect.KProperty

internal class XorDecoder(private vararg val encoded: String) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Array<String> =
        throw IllegalStateException("String table ${property.name} is kept encoded")
}
