package com.jetbrains.toolbox.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

/**
 * This class decodes the bytes that come from a Process.
 * It can decode a line, which is a fully terminated, or just decode as much as it can.
 */
class ProcessOutputDecoder(charset: Charset, private val outputBuff: CharBuffer, private val callback: (String) -> Unit) {

    private val decoder: CharsetDecoder = charset.newDecoder().run {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("\uFFFD")
    }

    /**
     * Input the data into this parser.
     * This method may decide to call the callback, or it may decide not to do so.
     */
    fun decode(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(buff, outputBuff, false)
        }
        outputBuff.flipped {
            val eolIdx = it.lastIndexOfAny(charArrayOf('\r', '\n'))
            if (eolIdx > 0) {
                callback(it.subSequence(0, eolIdx + 1).toString())
                it.position(eolIdx + 1)
            }
        }
        // flush everything early when a buffer runs low on space
        if (buff.remaining() < buff.capacity() * 2 / 3) force()
        if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) force()
    }

    /**
     * Forces the decoder to dequeue all it's data - everything it has, even if there is no newline.
     */
    fun force() {
        outputBuff.flipped {
            val str = it.toString()
            if (str.isNotEmpty()) callback(str)
        }
        outputBuff.clear()
    }

    /**
     * Finalizes the dequeueing of the provided data and any following data.
     * This method will feed the last data into the parser and it will force the parser to dequeue its input.
     */
    fun end(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(it, outputBuff, true)
        }
        decoder.flush(outputBuff)
        force()
    }

    private inline fun <R> ByteBuffer.flipped(block: (ByteBuffer) -> R): R {
        flip()
        try {
            return block(this)
        } finally {
            compact()
        }
    }

    private inline fun <R> CharBuffer.flipped(block: (CharBuffer) -> R): R {
        flip()
        try {
            return block(this)
        } finally {
            compact()
        }
    }
}
