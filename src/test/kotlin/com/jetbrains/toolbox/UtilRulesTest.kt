package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.LimitedOutputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlin.test.Test
import kotlin.test.assertEquals

class UtilRulesTest {
    @Test
    fun `evicting queue drops the oldest element when full`() {
        val queue = EvictingQueue<Int>(3)
        (1..5).forEach { queue.push(it) }
        assertEquals(listOf(3, 4, 5), queue.elements)
    }

    @Test
    fun `limited output stream hands on writes in chunks of its buffer size`() {
        val chunks = mutableListOf<Int>()
        val sink = ByteArrayOutputStream()
        val recording = object : OutputStream() {
            override fun write(b: Int) = sink.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) {
                chunks += len
                sink.write(b, off, len)
            }
        }
        LimitedOutputStream(4, recording).write("0123456789".toByteArray(), 0, 10)
        assertEquals(listOf(4, 4, 2), chunks)
        assertEquals("0123456789", sink.toString())
    }
}
