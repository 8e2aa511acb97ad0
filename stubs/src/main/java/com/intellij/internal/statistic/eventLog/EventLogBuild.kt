// Stand-in for an outside library (the usage-statistics validator, com.intellij.internal.statistic.eventLog)
// that no registry serves: only the members this program calls, written for it.
package com.intellij.internal.statistic.eventLog

/** A build number such as `2.5.1.12345`, compared part by part. */
class EventLogBuild(val components: List<Int>) : Comparable<EventLogBuild> {

    override fun compareTo(other: EventLogBuild): Int {
        for (i in 0 until maxOf(components.size, other.components.size)) {
            val result = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
            if (result != 0) return result
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is EventLogBuild && compareTo(other) == 0

    override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = components.joinToString(".")

    companion object {
        /** The build that [text] names, or null where it is no build number. */
        @JvmStatic
        fun fromString(text: String?): EventLogBuild? {
            val parts = text?.trim()?.takeIf { it.isNotEmpty() }?.split('.') ?: return null
            val components = parts.map { part -> part.toIntOrNull()?.takeIf { it >= 0 } ?: return null }
            return EventLogBuild(components)
        }
    }
}
