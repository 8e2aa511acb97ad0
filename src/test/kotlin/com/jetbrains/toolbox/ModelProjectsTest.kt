/*
 * Tests two Project rules. The first is the feed order. The second is how merge combines the
 * open-with items of two copies of the same project.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class ModelProjectsTest {
    /**
     * Paths are built from the name, and modified is in epoch seconds.
     */
    private fun project(name: String, modified: Long, favorite: Boolean = false) =
        Project(name, "/p/$name", "~/p/$name", Instant.ofEpochSecond(modified), ProjectType.Local, favorite = favorite)

    private fun item(key: String, installed: Boolean) =
        OpenItem(key, key, installed = installed, title = key, iconUrl = "", build = "1")

    @Test
    fun `the projects list shows favorites by name, then the others newest first`() {
        val projects = listOf(
            project("old", 10), project("zeta", 5, favorite = true), project("new", 30),
            project("alpha", 1, favorite = true), project("b-same", 20), project("a-same", 20),
        )
        // Favorites come first by name (alpha, zeta), then the others by time, newest first: new
        // (30), the two 20s, old (10). The tie at 20 is broken by name, so a-same comes before
        // b-same although it is listed later.
        assertEquals(
            listOf("alpha", "zeta", "new", "a-same", "b-same", "old"),
            projects.sortedWith(Project.feedComparator).map { it.name }
        )
    }

    @Test
    fun `merging a project's open-with items keeps one of each, and only installed ones once any is installed`() {
        val project = project("p", 1).apply { appendOpenItem(item("remote", installed = false)) }

        // The second "remote" item duplicates the first, so one remains.
        project.merge(project("p", 1).apply { appendOpenItem(item("remote", installed = false)) })
        assertEquals(listOf("remote"), project.openItems().map { it.key })

        // Once an installed item arrives, the uninstalled "remote" is dropped and only "local"
        // remains.
        project.merge(project("p", 1).apply { appendOpenItem(item("local", installed = true)) })
        assertEquals(listOf("local"), project.openItems().map { it.key })
    }
}
