package com.jetbrains.fus.reporting.schema

/**
 * A named field of an event. [toData] gives the form in which a value is recorded.
 */
sealed class EventField<T>(val name: String) {
    open fun toData(value: T): Any = value as Any

    override fun toString(): String = name
}

class PrimitiveEventField<T : Any> internal constructor(name: String) : EventField<T>(name)

/** A string field whose values are one of [allowedValues]. */
class StringListEventField internal constructor(name: String, val allowedValues: List<String>) : EventField<String>(name)

/** A string field validated by the regular expression that the rules name [regexpRef]. */
class RegexpEventField internal constructor(name: String, val regexpRef: String) : EventField<String>(name)

/** A string field validated by the list of values that the rules name [enumRef]. */
class EnumRefEventField internal constructor(name: String, val enumRef: String) : EventField<String>(name)

/** An enum field, recorded as [transform] gives each constant. */
class EnumEventField<E : Enum<E>> internal constructor(
    name: String,
    val enumClass: Class<E>,
    val description: String?,
    private val transform: (E) -> String,
) : EventField<E>(name) {
    override fun toData(value: E): Any = transform(value)
}
