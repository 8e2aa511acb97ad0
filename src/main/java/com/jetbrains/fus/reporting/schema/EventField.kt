/*
 * Typed descriptors for event data fields. Each kind keeps its name plus the rule metadata it
 * carries: allowed values, a regexp reference, an enum reference or an enum class. toData turns a
 * typed value into what is stored in the data map.
 */
package com.jetbrains.fus.reporting.schema

sealed class EventField<T>(val name: String) {
    open fun toData(value: T): Any = value as Any

    override fun toString(): String = name
}

class PrimitiveEventField<T : Any> internal constructor(name: String) : EventField<T>(name)

class StringListEventField internal constructor(name: String, val allowedValues: List<String>) : EventField<String>(name)

class RegexpEventField internal constructor(name: String, val regexpRef: String) : EventField<String>(name)

class EnumRefEventField internal constructor(name: String, val enumRef: String) : EventField<String>(name)

class EnumEventField<E : Enum<E>> internal constructor(
    name: String,
    val enumClass: Class<E>,
    val description: String?,
    private val transform: (E) -> String,
) : EventField<E>(name) {
    /**
     * Enum values are stored through the supplied transform, so a custom transform changes the
     * logged string.
     */
    override fun toData(value: E): Any = transform(value)
}
