package com.jetbrains.toolbox.util

import java.io.OutputStream

class LimitedOutputStream(private val buffSize: Int, private val os: OutputStream) : OutputStream() {
    /**
     * Writes a single byte through the chunked write.
     *
     * @param b the `byte`.
     */
    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    /**
     * Delegate the write to the instance of os limiting by the buffsize.
     * @param b the data.
     * @param off the start offset in the data array `b`.
     * @param len the number of bytes to write.
     */
    @Synchronized
    override fun write(b: ByteArray, off: Int, len: Int) {
        var offset = off
        var length = len

        while (length > buffSize) {
            os.write(b, offset, buffSize)
            offset += buffSize
            length -= buffSize
        }

        os.write(b, offset, length)
    }

    @Synchronized
    override fun flush() {
        os.flush()
    }

    @Synchronized
    override fun close() {
        os.close()
    }
}
