package com.jetbrains.toolbox

import kotlin.reflect.KProperty

/**
 * A string table kept in encoded form. It is not decoded: reading it fails, as the program's other
 * encoded string tables fail where they are read.
 */
internal class XorDecoder(private vararg val encoded: String) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Array<String> =
        throw IllegalStateException("String table ${property.name} is kept encoded")
}
