/*
 * Factory functions named after the value types they build fields for. The field constructors are
 * internal, so code outside the module can create fields only through these.
 */
package com.jetbrains.fus.reporting.schema

@Suppress("FunctionName")
object EventFields {
    fun Int(name: String): EventField<Int> = PrimitiveEventField(name)

    fun Long(name: String): EventField<Long> = PrimitiveEventField(name)

    fun Float(name: String): EventField<Float> = PrimitiveEventField(name)

    fun Boolean(name: String): EventField<Boolean> = PrimitiveEventField(name)

    fun String(name: String, allowedValues: List<String>): EventField<String> =
        StringListEventField(name, allowedValues)

    fun StringValidatedByRegexp(name: String, regexpRef: String): EventField<String> =
        RegexpEventField(name, regexpRef)

    fun StringValidatedByEnum(name: String, enumRef: String): EventField<String> =
        EnumRefEventField(name, enumRef)

    /**
     * The default transform logs an enum constant through toString, which gives its name unless
     * the enum overrides it.
     */
    fun <E : Enum<E>> Enum(
        name: String,
        enumClass: Class<E>,
        description: String? = null,
        transform: (E) -> String = { it.toString() },
    ): EventField<E> = EnumEventField(name, enumClass, description, transform)

    /**
     * The reified form takes the class from the type argument, so Enum<Mode>("mode") builds the
     * same field as passing Mode::class.java.
     */
    inline fun <reified E : Enum<E>> Enum(name: String): EventField<E> = Enum(name, E::class.java)
}
