/*
 * Base class for vararg event payloads. Subclasses declare properties by delegating to field,
 * which records each field in declaration order and keeps set values in a shared map. data then
 * emits only the fields that were set, in that declaration order.
 */
package com.jetbrains.fus.reporting.schema

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class FieldListDescription {
    private val declared = ArrayList<EventField<*>>()
    private val values = LinkedHashMap<EventField<*>, Any>()

    protected fun <T> field(field: EventField<T>): ReadWriteProperty<Any?, T?> {
        declared += field
        return object : ReadWriteProperty<Any?, T?> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: Any?, property: KProperty<*>): T? = values[field] as T?

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
                // Assigning null removes the value, so that field is left out of data.
                if (value == null) values.remove(field) else values[field] = value
            }
        }
    }

    fun data(): Map<String, Any> {
        val data = LinkedHashMap<String, Any>()
        for (field in declared) {
            val value = values[field] ?: continue
            @Suppress("UNCHECKED_CAST")
            data[field.name] = (field as EventField<Any>).toData(value)
        }
        return data
    }
}
