/*
 * Routes requests from the native shell to the app: messages from a second launched instance, URLs
 * and plain command lines. A second instance's message is split into arguments and passed to
 * handleCommandLineArguments. That method sends an enterprise auth request to the auth manager, or
 * forwards each extra argument to the protocol handler as a URL, or just shows the window. Handler
 * calls are launched as coroutines on the default dispatcher, so callers return at once. The text
 * for flags, separators and the split pattern is unpacked by the companion when the class loads.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.entry.AppNativeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class NativeApi(
    private val shouldExit: Boolean,
    private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
    private val protocolHandler: JetBrainsProtocolHandler,
    private val showWindow: () -> Unit
) : AppNativeApi, CoroutineScope {

    /**
     * Each access builds a fresh SupervisorJob, so every launch runs under its own job and a
     * failing handler cancels no other.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.Default

    override fun handleMessageFromSecondInstance(message: String) {
        Logger.info("${STRINGS[7]}$message")
        // Only the first two newline-separated parts are used; a message with no newline throws
        // IndexOutOfBoundsException here.
        val (_, args) = message.split("\n")
        handleCommandLineArguments(args.split(spaceNotInQuotes), fromSecondInstance = true)
    }

    override fun handleUrl(url: String) {
        launch {
            protocolHandler.handle(url)
        }
    }

    override fun openWindow() {
        showWindow()
    }

    override fun shouldExitAfterInit(): Boolean {
        return shouldExit
    }

    private fun unquote(raw: String): String =
        if (raw.length >= 2 && raw.startsWith("") && raw.endsWith(""))
            raw.substring(1, raw.length - 1) else raw

    fun handleCommandLineArguments(args: List<String>, fromSecondInstance: Boolean) {
        // Strip the surrounding quotes from each argument
        val normalized = args.map(::unquote)
        // Enterprise IntelliJ auth commands are handled separately
        val parsedCmd = CommandLine(normalized.toTypedArray())
        parsedCmd.enterpriseAuthRequest?.let { request ->
            launch {
                enterpriseIntelliJAuthManager.handleCommand(request)
            }
            // Returns from handleCommandLineArguments, so an auth request skips URL handling and
            // window showing.
            return
        }

        val commands = args
            .filter { it.isNotEmpty() && it != STRINGS[0] && !it.startsWith("") }

        // With three remaining arguments a, b, c, for example, b and c go to the protocol handler
        // in separate coroutines with no order between them, and a is never handled.
        if (commands.size > 1 || args.contains(STRINGS[2])) {
            // Everything after the first remaining argument goes to the protocol handler
            commands
                .drop(1)
                .forEach {
                    launch {
                        val normalizedCommand = it
                            .replace("", "")
                            .replace(" ", argumentStrings[1])
                        // Interpret as URL
                        protocolHandler.handle(normalizedCommand)
                    }
                }
        } else if (fromSecondInstance) {
            // Nothing to handle: bring the window up for the second instance
            showWindow()
        }
    }

    companion object {
        private val MAIN_MIX = intArrayOf(78, 5, 68, 123, 107, 94, 41)
        private val ARGUMENT_MIX = intArrayOf(18, 32, 77, 87, 53, 48, 48)

        // Strings are stored scrambled and unpacked when the class loads
        private val STRINGS: Array<String> = ArrayList<String>(12).also {
            unpack("", 2, 47, 0x29, MAIN_MIX, it)
            unpack("", 3, 14, 0x29, MAIN_MIX, it)
        }.toTypedArray()

        /**
         * Unpacked on first use, which happens inside the launched URL normalization.
         */
        private val argumentStrings: Array<String> by lazy {
            ArrayList<String>(2).also {
                unpack("", 47, 86, 0x30, ARGUMENT_MIX, it)
            }.toTypedArray()
        }

        // Each chunk of the blob is preceded by a char holding its length; the first length is given
        private fun unpack(
            blob: String,
            firstLength: Int,
            key: Int,
            singleMask: Int,
            mix: IntArray,
            into: MutableList<String>
        ) {
            // Each chunk after the first takes its length from the char just before it, which the
            // bottom of the loop steps past.
            var length = firstLength
            var pos = 0
            while (true) {
                val chars = blob.substring(pos, pos + length).toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor singleMask).toChar()
                }
                for (i in chars.indices) {
                    // mix has seven entries, so index 7 reuses mix[0], index 8 reuses mix[1], and
                    // so on.
                    chars[i] = (chars[i].code xor (key xor mix[i % 7])).toChar()
                }
                into += String(chars).intern()
                pos += length
                if (pos >= blob.length) {
                    return
                }
                length = blob[pos].code
                pos++
            }
        }
    }

    /**
     * Declared after the companion, whose STRINGS is filled at class load; it splits the argument
     * line of a second-instance message.
     */
    private val spaceNotInQuotes = Regex(STRINGS[4])
}
