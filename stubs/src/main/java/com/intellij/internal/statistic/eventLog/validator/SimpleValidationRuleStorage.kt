// Stand-in for an outside library (the usage-statistics validator, com.intellij.internal.statistic.eventLog)
// that no registry serves: only the members this program calls, written for it.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.EventGroupRemoteDescriptor
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupRemoteRule

/**
 * Rules read from [EventGroupRemoteDescriptors]; [buildParser] reads the build numbers of the descriptors and events.
 * [update] replaces them.
 */
class SimpleValidationRuleStorage<B : Comparable<B>>(
    descriptors: EventGroupRemoteDescriptors,
    private val buildParser: (String) -> B?,
) : ValidationRuleStorage<B> {

    @Volatile
    private var groups: Map<String, CompiledGroup<B>> = compile(descriptors)

    fun update(descriptors: EventGroupRemoteDescriptors) {
        groups = compile(descriptors)
    }

    override fun getGroupRules(groupId: String, version: Int, build: String): EventGroupRules? {
        val group = groups[groupId] ?: return null
        if (group.versions.isNotEmpty() && group.versions.none { it.contains(version) }) return null
        if (group.builds.isNotEmpty()) {
            val parsed = buildParser(build) ?: return null
            if (group.builds.none { it.contains(parsed) }) return null
        }
        return group.rules
    }

    private class Range<T : Comparable<T>>(val from: T?, val to: T?) {
        fun contains(value: T) = (from == null || value >= from) && (to == null || value < to)
    }

    private class CompiledGroup<B : Comparable<B>>(
        val builds: List<Range<B>>,
        val versions: List<Range<Int>>,
        val rules: EventGroupRules,
    )

    private fun compile(descriptors: EventGroupRemoteDescriptors): Map<String, CompiledGroup<B>> {
        val common = descriptors.rules ?: GroupRemoteRule()
        return descriptors.groups.associate { it.id to compileGroup(it, common) }
    }

    private fun compileGroup(group: EventGroupRemoteDescriptor, common: GroupRemoteRule): CompiledGroup<B> {
        val rules = group.rules ?: GroupRemoteRule()
        val enums = common.enums + rules.enums
        val regexps = common.regexps + rules.regexps
        fun compileAll(texts: Collection<String>) = texts.map { compileRule(it, enums, regexps) }
        return CompiledGroup(
            builds = group.builds.map { Range(it.from?.let(buildParser), it.to?.let(buildParser)) },
            versions = group.versions.map { Range(it.from?.toIntOrNull(), it.to?.toIntOrNull()) },
            rules = EventGroupRules(
                compileAll(rules.event_id),
                rules.event_data.mapValues { (_, texts) -> compileAll(texts) },
            ),
        )
    }

    private fun compileRule(text: String, enums: Map<String, Set<String>>, regexps: Map<String, String>): ValueRule {
        if (!text.startsWith("{") || !text.endsWith("}")) return ValueRule.Literal(text)
        val body = text.substring(1, text.length - 1)
        return when {
            body.startsWith(ENUM_INLINE) -> ValueRule.Values(body.removePrefix(ENUM_INLINE).split('|').toSet())
            body.startsWith(ENUM_REF) -> enums[body.removePrefix(ENUM_REF)]?.let { ValueRule.Values(it) }
            body.startsWith(REGEXP_INLINE) -> pattern(body.removePrefix(REGEXP_INLINE))
            body.startsWith(REGEXP_REF) -> regexps[body.removePrefix(REGEXP_REF)]?.let(::pattern)
            else -> null
        } ?: ValueRule.Unknown
    }

    private fun pattern(text: String): ValueRule? =
        runCatching { ValueRule.Pattern(Regex(text)) }.getOrNull()

    private companion object {
        const val ENUM_INLINE = "enum:"
        const val ENUM_REF = "enum#"
        const val REGEXP_INLINE = "regexp:"
        const val REGEXP_REF = "regexp#"
    }
}
