// Stand-in for an outside library (the usage-statistics validator, com.intellij.internal.statistic.eventLog)
// that no registry serves: only the members this program calls, written for it.
package com.intellij.internal.statistic.eventLog.validator

/** Gives the rules that the events of a group are validated against. */
interface ValidationRuleStorage<B : Comparable<B>> {
    /**
     * The rules for events of [groupId] at group [version], recorded by [build];
     * null where no event of that group, version and build may be sent.
     */
    fun getGroupRules(groupId: String, version: Int, build: String): EventGroupRules?
}

/** The compiled rules of a group: the allowed event ids, and per field the rules a value must match. */
class EventGroupRules(
    private val eventIdRules: List<ValueRule>,
    private val fieldRules: Map<String, List<ValueRule>>,
) {
    fun acceptsEventId(eventId: String): Boolean = eventIdRules.any { it.matches(eventId) }

    /** Whether [value] of [field] matches one of the field's rules; a field without rules accepts nothing. */
    fun acceptsValue(field: String, value: String): Boolean = fieldRules[field].orEmpty().any { it.matches(value) }
}

/** One rule: a literal value, a list of values or a regular expression. */
sealed class ValueRule {
    abstract fun matches(value: String): Boolean

    class Literal(private val expected: String) : ValueRule() {
        override fun matches(value: String) = value == expected
    }

    class Values(private val values: Set<String>) : ValueRule() {
        override fun matches(value: String) = value in values
    }

    class Pattern(private val regex: Regex) : ValueRule() {
        override fun matches(value: String) = regex.matches(value)
    }

    /** A rule that refers to a list or expression that the rules don't hold: it matches nothing. */
    object Unknown : ValueRule() {
        override fun matches(value: String) = false
    }
}
