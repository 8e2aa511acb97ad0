package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object ProcessesRunnerBlocking {
  private val messages: Array<String> = ArrayList<String>(28).also {
    decodeBlob("", 6, 25, 0x2f, intArrayOf(108, 52, 100, 28, 3, 30, 47), it)
    decodeBlob("", 7, 86, 0x2f, intArrayOf(108, 52, 100, 28, 3, 30, 47), it)
  }.toTypedArray()

  private val processCounter = AtomicLong(42)

  private var xmlUtilExa: String? = null

  @JvmStatic
  fun XmlUtilExa(): String? = xmlUtilExa

  private val LogDecoder: Array<String> = ArrayList<String>(5).also {
    decodeBlob("", 3, 93, 0x7b, intArrayOf(85, 96, 82, 62, 127, 102, 123), it)
    decodeBlob("", 5, 40, 0x7b, intArrayOf(85, 96, 82, 62, 127, 102, 123), it)
  }.toTypedArray()

  private val ThreadDecoder: Array<String> = ArrayList<String>(3).also {
    decodeBlob("", 38, 72, 0x6a, intArrayOf(62, 36, 15, 91, 27, 72, 106), it)
  }.toTypedArray()

  /**
   * Splits [blob] into encoded chunks and decodes each of them into [into].
   * The first chunk is [firstLength] long; every following chunk is preceded by a char holding its length.
   */
  private fun decodeBlob(blob: String, firstLength: Int, key: Int, prepareMask: Int, masks: IntArray, into: MutableList<String>) {
    var chunkLength = firstLength
    var index = -1
    while (true) {
      index++
      into.add(decodeChunk(blob.substring(index, index + chunkLength), key, prepareMask, masks))
      index += chunkLength
      if (index >= blob.length) {
        break
      }
      chunkLength = blob[index].code
    }
  }

  private fun decodeChunk(chunk: String, key: Int, prepareMask: Int, masks: IntArray): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor prepareMask).toChar()
    }
    for (index in chars.indices) {
      chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
  }

  private fun thread(processName: String, threadName: String, action: () -> Unit): Thread {
    val barrier = Semaphore(0)
    val thread = kotlin.concurrent.thread(isDaemon = true, name = "$processName$threadName") {
      try {
        barrier.release()
        action()
      }
      catch (t: Throwable) {
        if (t !is InterruptedException) {
          Logger.error(t, ThreadDecoder[0] + processName + ThreadDecoder[2] + threadName + ThreadDecoder[1] + t.message)
        }
      }
    }
    try {
      barrier.acquire()
    }
    catch (e: InterruptedException) {
      Logger.warn(e, messages[9] + processName + messages[15] + e.message)
      thread.interrupt()
    }
    return thread
  }

  private fun readThread(
    charset: Charset,
    processName: String,
    threadName: String,
    process: Process,
    processStream: (Process) -> InputStream,
    callback: (String) -> Unit,
  ): Thread {
    return thread(processName, threadName) {
      val textDataBufferIn = CharBuffer.allocate(CHAR_BUFFER_SIZE)
      val inputData = ProcessOutputDecoder(charset, textDataBufferIn, callback)
      val outputByteBuffer = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
      processStream(process).use {
        var postStopCycles = 0
        var lastReadResult: ReadResult
        try {

          readingLoop@ while (true) {
            if (!process.isAlive || Thread.currentThread().isInterrupted) {
              // Drain whatever is still in the stream once the process is dead or the thread is interrupted
              while (true) {
                var byteCount = 0
                while (true) {
                  val read = it.read(outputByteBuffer.array(), outputByteBuffer.arrayOffset() + outputByteBuffer.position(), minOf(it.available(), outputByteBuffer.remaining()))
                  if (read > 0) {
                    byteCount += read
                    outputByteBuffer.position(outputByteBuffer.position() + read)
                    Thread.yield()
                    if (outputByteBuffer.hasRemaining()) {
                      continue
                    }
                  }

                  lastReadResult = if (byteCount > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
                  if (lastReadResult == ReadResult.NOT_AVAILABLE) {
                    break@readingLoop
                  }
                  else {
                    inputData.decode(outputByteBuffer)
                    break
                  }
                }
              }
            }

            lastReadResult = it.readAvailableByteBuffer(outputByteBuffer)
            when (lastReadResult) {
              ReadResult.NEW_DATA_ARRIVED -> {
                postStopCycles = 0
                inputData.decode(outputByteBuffer)
              }
              ReadResult.NOT_AVAILABLE -> {
                // if the process is not alive but it still has not been detected (because process.isAlive was called before the process ended)
                // we need to exit this loop
                // we define this waiting as the number of time the readAvailableByteBuffer consecutively returns NOT_AVAILABLE
                postStopCycles++
                process.waitFor(100, TimeUnit.MILLISECONDS)
                if (lastReadResult == ReadResult.NEW_DATA_ARRIVED) {
                  postStopCycles = 0
                  inputData.decode(outputByteBuffer)
                }
              }
              else -> {

            }
          }

          if (postStopCycles > 5) {
            // no data for more than 5 consecutive polls: flush what the decoder still holds
            postStopCycles = 0
            inputData.force()
          }

          }
        } finally {
          inputData.end(outputByteBuffer)
        }
      }
    }
  }


  /**
   * Wraps [anotherHandler]:
   * - every line of the received text is logged at debug level
   * - an error thrown by [anotherHandler] is logged instead of being propagated
   */
  private fun safeHandler(processName: String, threadName: String, anotherHandler: (String) -> Unit): (String) -> Unit {
    return { newValue: String ->
      newValue.lineSequence().forEach {
        Logger.debug(processName + LogDecoder[0] + threadName + LogDecoder[1] + it)
      }
      try {
        anotherHandler(newValue)
      }
      catch (e: Throwable) {
        Logger.error(e, LogDecoder[2] + processName + LogDecoder[4] + e.message)
      }
    }
  }

  /**
   * Execute the program with the given arguments
   *
   * @param path the path of the executable
   * @param arguments the arguments of the executable
   * @param workingDir the working directory where to run the program
   * @param input an array made of the binary content to input in the stdin
   * @param additionalEnvironment environment variables added to the user environment of the process
   * @param timeout the amount of time to wait for the program result in milliseconds; a non-positive value waits without limit
   * @param onOutput a callback with the decoded stdout text
   * @param onError a callback with the decoded stderr text
   */
  fun executeProcessWithInputAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    input: ByteArray,
    additionalEnvironment: Map<String, String>,
    timeout: Long,
    onOutput: (String) -> Unit = {},
    onError: (String) -> Unit = {},
  ) {
    Logger.info(messages[6] + path + messages[26] + arguments.joinToString(""))
    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)

    workingDir?.let {
      builder.directory(it)
    }

    builder.redirectError(ProcessBuilder.Redirect.PIPE)
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)
    builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
    builder.redirectErrorStream(false)

    val command = arrayOf(path.path, *arguments.toTypedArray())
    builder.command(*command)

    val process = try {
      builder.start()
    }
    catch (t: Throwable) {
      Logger.debug(t, messages[23] + path + messages[2] + arguments.joinToString("") + messages[12] + t.message)
      errorResult(messages[19] + t.message, t)
    }
    val processName = path.name
    val processIdentifier = processCounter.getAndIncrement()
    val name = "${processName}${messages[22]}${processIdentifier}"

    val descriptionCharset = OS.systemCharset
    Logger.debug(messages[23] + name + messages[11] + descriptionCharset + messages[25])
    val threads = listOf(
      thread(name, messages[4]) {
        process.outputStream.use { output: OutputStream ->
          output.write(input)
          output.close()
        }
      },
      readThread(descriptionCharset, name, messages[5], process, { obj: Process -> obj.inputStream }, safeHandler(name, messages[16], onOutput)),
      readThread(descriptionCharset, name, messages[0], process, { obj: Process -> obj.errorStream }, safeHandler(name, messages[8], onError)))


    val exitValue = try {
      try {
        if (timeout <= 0) {
          process.waitFor()
        }
        else {
          val finished = process.waitFor(timeout, TimeUnit.MILLISECONDS)
          if (!finished) {
            Logger.debug(messages[14])
          }
        }
      }
      catch (t: Throwable) {
        // always catch in case of out of memory or else
        Logger.warn(t, messages[13] + t.message)
      }
      if (process.isAlive) {
        process.destroyForcibly().waitFor()
      }
      process.exitValue()
    }
    finally {
      threads.forEach(Thread::interrupt)
      threads.forEach(Thread::join)
    }

    Logger.debug(messages[23] + name + messages[18] + exitValue)

    if (exitValue != 0) {
      errorResult(messages[20] + exitValue)
    }
  }

}
