/*
 * Pairs a freshness level with an expiry instant and decides whether the period is still active
 * and whether it may move to another level. The expiry is stored as ISO instant text, and
 * comparisons are made against today's midnight read as UTC.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class FreshnessPeriod(
    val freshness: Freshness,
    @Serializable(with = Companion.FreshnessDateSerializer::class)
    val until: Instant,
) {

    companion object {
        // Freshness dates are handled in UTC
        private val zoneOffset: ZoneOffset = ZoneOffset.UTC

        /**
         * Takes the system's current local date and reads its midnight as a UTC instant.
         */
        fun today(): Instant = LocalDate.now().atStartOfDay().toInstant(zoneOffset)

        /**
         * Delegates to parseDateTime, passing the UTC offset.
         */
        fun String.parseFreshnessDate(): Instant =
            parseDateTime(this, zoneOffset)

        /**
         * ISO_INSTANT always prints the instant in UTC with a trailing Z.
         */
        fun Instant.formatFreshnessDate(): String =
            DateTimeFormatter.ISO_INSTANT.format(this)

        @Serializer(forClass = Instant::class)
        object FreshnessDateSerializer : KSerializer<Instant> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(";bmbZ", PrimitiveKind.STRING)
            override fun serialize(encoder: Encoder, value: Instant) {
                encoder.encodeString(value.formatFreshnessDate())
            }

            override fun deserialize(decoder: Decoder): Instant {
                return decoder.decodeString().parseFreshnessDate()
            }
        }
    }

    /**
     * Installed is never fresh. Any other level is fresh only while until is strictly after
     * today's midnight, so an until equal to that midnight counts as expired.
     */
    fun isFresh() = when (freshness) {
        Freshness.Installed -> false
        else -> until > today()
    }

    /**
     * A period that is not fresh never upgrades. A fresh one upgrades only when its days exceed
     * the target's, for example 30 over 7 but not 7 over 7.
     */
    fun canBeUpgradedTo(targetFreshness: Freshness) =
        when(isFresh()) {
            true -> freshness.days > targetFreshness.days
            false -> false
        }
}
