/*
 * Checks rules of the data model classes: whether a decoded proxy counts as enabled, how
 * application qualities compare, how an install step passes environment variables to its commands,
 * and the sort orders of leftover directories and open items. Each test builds or decodes values
 * directly and asserts on the result. The only thing the tests share is the settings parser.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DatamodelRulesTest {
    // The settings file is read as the settings manager does
    private val reader = SelfSettings.parser

    @Test
    fun `proxy is enabled by its type unless the file says otherwise`() {
        val http = reader.decodeFromString(ProxySettings.serializer(), """{"type":"HTTP","host":"localhost","port":3128}""")
        assertEquals(ProxyType.HTTP, http.type)
        // A proxy that has a type and no enabled key decodes as enabled.
        assertTrue(http.enabled)
        // An empty object has no type, so it decodes as disabled.
        assertFalse(reader.decodeFromString(ProxySettings.serializer(), "{}").enabled)
        // An explicit enabled false wins over the type.
        assertFalse(reader.decodeFromString(ProxySettings.serializer(), """{"type":"HTTP","enabled":false}""").enabled)
    }

    @Test
    fun `a lower quality order is the better quality and the default is no valid level`() {
        val release = ApplicationQuality(name = "release", order = 10000)
        val eap = ApplicationQuality(name = "eap", order = 20000)
        // With orders 10000 and 20000, the smaller number is the better quality.
        assertTrue(release.isBetterThan(eap))
        assertFalse(eap.isBetterThan(release))
        // A quality is not better than itself, so the comparison is strict.
        assertFalse(release.isBetterThan(release))
        assertTrue(release.isValid())
        assertFalse(ApplicationQuality.default.isValid())
    }

    @Test
    fun `an install step hands its environment variables on to each of its commands`() {
        // Adding the pair B=2 with + gives a step whose commands each gain B. The first command,
        // which had A=1, ends with both pairs. The second, which had none, ends with only B=2.
        val step = reader.decodeFromString(
            AdditionalInstallStep.serializer(),
            """{"id":"s","commands":[{"executable":"a","additionalEnvironmentVariables":{"A":"1"}},{"executable":"b"}]}"""
        ) + ("B" to "2")
        val commands = step.getCommands()
        assertEquals(mapOf("A" to "1", "B" to "2"), commands[0].additionalEnvironmentVariables)
        assertEquals(mapOf("B" to "2"), commands[1].additionalEnvironmentVariables)
    }

    @Test
    fun `leftover directories are ordered by tool and then by version`() {
        // The comparator sorts by applicationType first, so both a entries come before b. Within
        // a, 2023.3 comes before 2024.1.
        val sorted = listOf(Application("b", "2024.1", "B"), Application("a", "2024.1", "A"), Application("a", "2023.3", "A"))
            .sortedWith(Application.COMPARATOR)
        assertEquals(listOf("a 2023.3", "a 2024.1", "b 2024.1"), sorted.map { "${it.applicationType} ${it.version}" })
    }

    @Test
    fun `a project offers installed tools first and detected ones after them, each by title`() {
        fun item(title: String, installed: Boolean, detected: Boolean = false) =
            OpenItem(title, "t", installed = installed, detected = detected, title = title, iconUrl = "", build = "1")
        // The test expects B, C, D and then A, Z: installed items come before the others, and each
        // group is in title order. D is detected as well as installed.
        val sorted = listOf(item("Z", false), item("D", true, detected = true), item("B", true), item("A", false), item("C", true))
            .sorted()
        assertEquals(listOf("B", "C", "D", "A", "Z"), sorted.map { it.title })
    }
}
