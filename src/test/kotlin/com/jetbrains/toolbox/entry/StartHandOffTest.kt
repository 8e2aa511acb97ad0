/*
 * Checks the single-instance hand-off on one data directory. A claim succeeds after an earlier
 * instance has closed. A later claim, made while the first instance serves, returns null and
 * passes its working directory and arguments to that instance.
 */
package com.jetbrains.toolbox.entry

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class StartHandOffTest {
    @Test
    fun `a start after an ended one runs itself, and a second start hands its directory and arguments to it`() {
        val dataDirectory = Files.createTempDirectory("start-hand-off").toFile()
        val received = LinkedBlockingQueue<String>()
        // Claiming and closing at once leaves an ended instance behind, and the next claim must
        // still succeed.
        assertNotNull(SingleInstance.claim(dataDirectory, "", handOff = true)).close()
        val first = assertNotNull(SingleInstance.claim(dataDirectory, "", handOff = true))
        first.serve(received::put)

        val message = SingleInstance.message("/home/user", listOf("/opt/app/bin", "app://open?tool=1", "a b"))
        assertNull(SingleInstance.claim(dataDirectory, message, handOff = true))
        // The received message should be the working directory and the joined arguments, separated
        // by a newline. poll waits up to ten seconds for it.
        val (workingDirectory, args) = assertNotNull(received.poll(10, TimeUnit.SECONDS)).split("\n")
        assertEquals("/home/user", workingDirectory)
        // The arguments come back joined by spaces, and the one that contains a space, a b, comes
        // back quoted.
        assertEquals("/opt/app/bin app://open?tool=1 \"a b\"", args)
        first.close()
    }
}
