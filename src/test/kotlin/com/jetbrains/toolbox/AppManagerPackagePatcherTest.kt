/*
 * Tests ApplicationPackagePatcher.applyPatch in a temporary root. Without a command the patch is a
 * zip whose entries are written into the target. With a command that command runs in the target,
 * receives the patch file and the target as arguments, and a nonzero exit fails the patch.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AppManagerPackagePatcherTest {
    private val root: File = createTempDirectory("appmanager-patcher").toFile()
    /**
     * The target lies inside root, so the cleanup of root removes it as well.
     */
    private val target = File(root, "target").apply { mkdirs() }

    @AfterTest
    fun cleanup() {
        root.deleteRecursively()
    }

    /**
     * Every call writes to the same patch.zip, one entry per name and text pair.
     */
    private fun zip(vararg entries: Pair<String, String>): File {
        val file = File(root, "patch.zip")
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return file
    }

    @Test
    fun `a patch without a command writes its entries over the target and keeps the other files`() {
        File(target, "bin").mkdirs()
        File(target, "bin/tool.sh").writeText("old")
        File(target, "lib.jar").writeText("kept")

        // The entry under plugins/a has no existing folder, so applying it must create the
        // folders; lib.jar is not in the zip and stays.
        ApplicationPackagePatcher.applyPatch(emptyList(), null, zip("bin/tool.sh" to "new", "plugins/a/p.jar" to "added"), target)

        assertEquals("new", File(target, "bin/tool.sh").readText())
        assertEquals("kept", File(target, "lib.jar").readText())
        assertEquals("added", File(target, "plugins/a/p.jar").readText())
    }

    @Test
    fun `a patch command gets the patch file and the target directory and runs in the target`() {
        val patchFile = File(root, "delta.bin").apply { writeText("delta") }
        // The escaped dollars stop Kotlin interpolation, so sh receives $0 and $1 as the two
        // arguments appended after the script. "pwd > cwd" is relative, so the file only lands in
        // the target if the command runs there.
        val command = listOf("sh", "-c", "cp \"\$0\" \"\$1/applied\" && pwd > cwd")

        ApplicationPackagePatcher.applyPatch(command, null, patchFile, target)

        assertEquals("delta", File(target, "applied").readText())
        // Canonical paths are compared so that symlinked temporary folders still match.
        assertEquals(target.canonicalPath, File(File(target, "cwd").readText().trim()).canonicalPath)
    }

    @Test
    fun `a patch command that exits with an error fails the patch`() {
        val patchFile = File(root, "delta.bin").apply { writeText("delta") }
        assertFailsWith<IllegalStateException> {
            // The shell exits with 3, and the patcher reports that as IllegalStateException.
            ApplicationPackagePatcher.applyPatch(listOf("sh", "-c", "exit 3"), null, patchFile, target)
        }
    }
}
