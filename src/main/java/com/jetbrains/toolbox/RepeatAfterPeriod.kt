/*
 * Runs a suspending action at most once per period, counting only runs that return true; the mutex
 * makes the time check and the timestamp update one step.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RepeatAfterPeriod(private val period: Duration, private val action: suspend () -> Boolean) {
    private var lastPerformed = Instant.MIN
    private val mutex = Mutex()

    suspend fun performIfNecessary() {
        mutex.withLock {
            if (lastPerformed + period > Instant.now()) {
                return
            }

            // A false result leaves lastPerformed unchanged, so the next call retries immediately.
            if (action()) {
                lastPerformed = Instant.now()
            }
        }
    }
}
