/*
 * Checks the capacity rule of EvictingQueue.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertEquals

class UtilRulesTest {
    @Test
    fun `evicting queue drops the oldest element when full`() {
        val queue = EvictingQueue<Int>(3)
        (1..5).forEach { queue.push(it) }
        // With capacity 3, pushing 4 drops 1 and pushing 5 drops 2, leaving oldest first.
        assertEquals(listOf(3, 4, 5), queue.elements)
    }
}
