package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

/**
 * The rules that decide which recorded events may be sent: per group the builds and group versions
 * accepted and the allowed event ids and field values, plus named value lists and regular expressions
 * that every group may refer to.
 *
 * A rule is a literal value, `{enum:a|b}`, `{enum#name}`, `{regexp:pattern}` or `{regexp#name}`.
 */
@Serializable
data class EventGroupRemoteDescriptors(
    val groups: List<EventGroupRemoteDescriptor> = emptyList(),
    val rules: GroupRemoteRule? = null,
    val version: String? = null,
) {
    @Serializable
    data class EventGroupRemoteDescriptor(
        val id: String,
        val builds: List<GroupBuildRange> = emptyList(),
        val versions: List<GroupVersionRange> = emptyList(),
        val rules: GroupRemoteRule? = null,
    )

    /** Builds from [from] (inclusive) to [to] (exclusive); a missing end is open. */
    @Serializable
    data class GroupBuildRange(val from: String? = null, val to: String? = null)

    /** Group versions from [from] (inclusive) to [to] (exclusive); a missing end is open. */
    @Serializable
    data class GroupVersionRange(val from: String? = null, val to: String? = null)

    @Serializable
    data class GroupRemoteRule(
        val event_id: Set<String> = emptySet(),
        val event_data: Map<String, Set<String>> = emptyMap(),
        val enums: Map<String, Set<String>> = emptyMap(),
        val regexps: Map<String, String> = emptyMap(),
    )
}
