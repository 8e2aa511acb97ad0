/*
 * Tests process helpers on real and piped processes. Child sleep processes are kept in started and
 * killed after every test. The tests cover the /proc working-directory scan, waiting on a pid,
 * line-wise output decoding and non-blocking reads of output.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.ProcessOutputDecoder
import com.jetbrains.toolbox.processes.ReadResult
import com.jetbrains.toolbox.processes.readAvailableByteBuffer
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assumptions.assumeTrue

class PlatformProcessesTest {
    private val started = mutableListOf<Process>()

    /**
     * Each process sleeps 30 seconds, so it is still running while the assertions run.
     */
    private fun sleepIn(dir: File): Process =
        ProcessBuilder("sleep", "30").directory(dir).start().also { started += it }

    @AfterTest
    fun stopProcesses() {
        // Each child is killed forcibly, with up to 5 seconds allowed for it to exit.
        started.forEach { it.destroyForcibly().waitFor(5, TimeUnit.SECONDS) }
    }

    @Test
    fun `a process working in a directory keeps that directory and its parents busy, and no other`() {
        // Skipped where /proc is not available.
        assumeTrue(File("/proc/self/cwd").exists())
        // The path is made canonical so it matches the resolved working directory that /proc
        // reports.
        val root = Files.createTempDirectory("platform-processes").toFile().canonicalFile
        val busy = File(root, "tool/bin").apply { mkdirs() }
        val free = File(root, "other").apply { mkdirs() }
        val tool = File(root, "tool")
        val toolPrefix = File(root, "to")
        sleepIn(busy)

        assertTrue(Processes.scanProcPidCwd(listOf(busy.path)))
        // The list matches when any entry is the working directory or one of its parents, here
        // tool.
        assertTrue(Processes.scanProcPidCwd(listOf(free.path, tool.path)))
        assertFalse(Processes.scanProcPidCwd(listOf(free.path)))
        // "to" is a text prefix of "tool" but not a parent folder, so the match goes by whole path
        // parts.
        assertFalse(Processes.scanProcPidCwd(listOf(toolPrefix.path)))
    }

    @Test
    fun `waiting for a process fails while it runs and returns once it has ended`() {
        val process = sleepIn(File(System.getProperty("java.io.tmpdir")))

        // The sleep is still running, so the wait fails.
        assertFails { Processes.waitForPid(Pid(process.pid()), 100, false) }

        process.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
        // After the kill, the same call returns normally.
        Processes.waitForPid(Pid(process.pid()), 100, false)
    }

    @Test
    fun `process output is handed on by whole lines, and the rest at its end`() {
        val received = mutableListOf<String>()
        val decoder = ProcessOutputDecoder(Charsets.UTF_8, CharBuffer.allocate(64)) { received += it }
        val bytes = ByteBuffer.allocate(64).put("one\ntwo".toByteArray())
        // decode hands on only complete lines, here "one\n".
        decoder.decode(bytes)
        // end flushes what is left without a newline, "two".
        decoder.end(bytes)
        assertEquals(listOf("one\n", "two"), received)
    }

    @Test
    fun `reading a running process's output takes what has arrived and does not wait for more`() {
        val output = PipedInputStream()
        PipedOutputStream(output).write("line\n".toByteArray())
        val buffer = ByteBuffer.allocate(64)
        // The read must finish within 5 seconds; a read that blocked for more data would fail
        // here.
        val result = assertTimeoutPreemptively<ReadResult>(Duration.ofSeconds(5)) { output.readAvailableByteBuffer(buffer) }
        assertEquals(ReadResult.NEW_DATA_ARRIVED, result)
        // The five bytes of "line\n" were read.
        assertEquals(5, buffer.position())
        // Nothing more has arrived, so the read reports NOT_AVAILABLE rather than waiting.
        assertEquals(ReadResult.NOT_AVAILABLE, output.readAvailableByteBuffer(buffer))
    }
}
