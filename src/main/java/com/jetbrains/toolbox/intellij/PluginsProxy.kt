/*
 * Runs a local HTTP proxy on an embedded Jetty server bound to the loopback address, created
 * lazily the first time it is needed. forceStart and resisterHandler start the server if it is not
 * running. baseUrlIfStarted and close check isInitialized first, so they never start it. Startup
 * tries candidate ports in turn and reports the first bound host and port to onServerStarted. Each
 * resisterHandler call adds a PluginRepositoryHandler to the shared MutableProxyServlet under a
 * hashed prefix, and returns a Handler that builds URLs under that prefix.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.util.sha256base64
import java.net.Inet4Address
import org.tinylog.Supplier
import kotlin.random.Random
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.tinylog.Logger

/**
 * portToTryFirst is used only when it lies in 8192..63333, otherwise only random ports are tried.
 * onServerStarted runs once, on the thread that triggers startup, and only after Jetty has
 * started.
 */
class PluginsProxy(private val portToTryFirst: Int? = null, private val onServerStarted: (String, Int) -> Unit = { _, _ -> }) {
    // Kotlin's default lazy mode is synchronized, so concurrent first calls start a single server.
    // If startHttpServer throws, no value is stored and the next access tries again.
    private val server = lazy(::startHttpServer)

    /** Starts the underlying HTTP server. */
    fun forceStart() {
        // Reading the value runs startHttpServer on first use, so this can throw the Error raised
        // when no port could be bound.
        server.value
    }

    /** Returns null if the server was not started. */
    fun baseUrlIfStarted(): String? =
        if (!server.isInitialized()) null
        else server.value.baseUrl

    // Random.nextInt excludes its upper bound, so random ports fall in the same 8192..63333 range
    // as the filter. distinct comes before take, so there are 40 different random ports and at
    // most 41 attempts. For example, 9000 is tried first, while 70000 is dropped.
    private fun startHttpServer(): JettyServer {
        // Tries the preferred port first, then up to 40 distinct generated ports, and gives up if none of them can be bound.
        val candidates = (listOfNotNull(portToTryFirst).asSequence().filter { it in 8192..63333 }
                + generateSequence { Random.nextInt(8192, 63334) }.distinct().take(40))

        // Binding to the loopback address means only local clients can reach the proxy.
        val localhost = Inet4Address.getLoopbackAddress().hostAddress

        // A sorted set lets the final error list each attempted port once, in ascending order.
        val tried = sortedSetOf<Int>()
        // Collects every bind failure through addSuppressed and becomes the cause of the Error
        // thrown when all candidates fail.
        val exceptions = Exception()
        for (portCandidate in candidates) {
            tried += portCandidate
            try {
                // At most 8 threads and at least 1. They are daemon threads, so a running proxy
                // does not keep the JVM alive.
                val threadPool = QueuedThreadPool(8, 1).apply {
                    name = PluginsProxy.strings[6]
                    isDaemon = true
                }

                val server = Server(threadPool)
                // Uses one acceptor thread and one selector thread, which fits the small thread
                // pool above.
                val connector = ServerConnector(server, 1, 1).apply {
                    host = localhost
                    port = portCandidate
                }
                server.addConnector(connector)

                // The servlet instance is kept so that resisterHandler can add handlers to it
                // after startup through JettyServer.proxy.
                val handler = MutableProxyServlet()
                val jerseyServlet = ServletHolder(handler)
                val context = ServletContextHandler()
                jerseyServlet.setInitParameter(PluginsProxy.strings[8], "")
                context.addServlet(jerseyServlet, PluginsProxy.strings[2])

                server.handler = context
                // If the port is already taken, start throws, and the catch below moves on to the
                // next candidate.
                server.start()

                // The base URL is built from the connector's actual host and port, so it matches
                // what was bound.
                val jettyServer = JettyServer(server, PluginsProxy.strings[3] + connector.host + "" + connector.port, handler)
                Logger.info(Supplier { PluginsProxy.strings[12] + jettyServer.baseUrl })
                // Called only on success, after logging, and before the server is returned and
                // stored by the lazy delegate.
                onServerStarted(connector.host, connector.port)

                return jettyServer
            } catch (e: Throwable) {
                // A failure is logged at debug level only, and the loop continues with the next
                // port.
                Logger.debug(e) { PluginsProxy.strings[20] + portCandidate + PluginsProxy.strings[15] + e.message }
                exceptions.addSuppressed(e)
            }
        }

        // Reached only after every candidate has failed. The message lists the loopback host and
        // the tried ports, and the collected exceptions are attached as the cause.
        throw Error("${PluginsProxy.strings[18]}$localhost${PluginsProxy.strings[9]}${tried.joinToString(PluginsProxy.strings[4])}", exceptions)
    }

    class JettyServer(
        private val server: Server,
        val baseUrl: String,
        val proxy: MutableProxyServlet
    ) {

        /**
         * Stops Jetty. The PluginsProxy lazy value stays initialized and still refers to the
         * stopped server.
         */
        fun stop() {
            server.stop()
        }
    }

    // Calling close before the server was started does nothing. A failure while stopping is logged
    // as a warning and not rethrown.
    fun close() {
        if (server.isInitialized()) {
            try {
                server.value.stop()
            } catch (e: Throwable) {
                Logger.warn(PluginsProxy.strings[7] + e.message, e)
            }
        }
    }

    // Starts the server if it is not yet running, and so can throw the startup Error.
    fun resisterHandler(
        feedItemInfo: String, targetUrl: String, authorizationHeaderValue: () -> String?
    ): Handler {
        val server = server.value

        // The prefix is a SHA-256 based string built from the server's base URL and feedItemInfo.
        // The same feedItemInfo on the same server gives the same prefix, and a server on a
        // different port gives a different one.
        val urlSuffix = "${PluginsProxy.strings[17]}${server.baseUrl}${PluginsProxy.strings[10]}${feedItemInfo}${PluginsProxy.strings[14]}".sha256base64()
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")

        val prefix = PluginsProxy.strings[11] + urlSuffix

        // The handler keeps the target URL and the authorization supplier, which is a function and
        // so can supply a different value at each call.
        val handler = PluginRepositoryHandler(feedItemInfo,
            targetUrl, authorizationHeaderValue, prefix
        )
        // Registration is live: the running servlet sees the new handler without a restart.
        server.proxy.handlers += handler

        // Handler keeps only the base URL and the registered handler, so it builds URLs without
        // touching the server again.
        return Handler(server.baseUrl, handler)
    }

    // Client-side view of one registration, turning relative paths into URLs under that handler's
    // prefix.
    class Handler(
        private val baseUrl: String, private val handler: PluginRepositoryHandler
    ) {

        /**
         * Joins the base URL, the handler prefix and [relativeUrl], skipping empty parts.
         */
        fun makeRelativeUrl(relativeUrl: String): String = listOf(
            baseUrl.trim('/'), handler.handlerPrefix.trim('/'), relativeUrl.trimStart('/')
        ).filter(String::isNotEmpty).joinToString("")

        /**
         * Shows the handler's root URL, from makeRelativeUrl with an empty path, together with its
         * target URL.
         */
        override fun toString(): String =
            "${PluginsProxy.Handler.strings[0]}${makeRelativeUrl("")}${PluginsProxy.Handler.strings[2]}${handler.targetUrl}${PluginsProxy.Handler.strings[6]}"

        companion object {
            /**
             * Filled once by the init block below, and read by index in toString.
             */
            private val strings = Array(7) { "" }

            /**
             * Reads the source string in segments, where the character before each segment gives
             * its length. Single-character segments are first XORed with 0x33. Every character is
             * then XORed with a mask taken from a 7-step cycle combined with a pass constant. Each
             * result is interned. A second pass, with its own starting length and constant, begins
             * once the first source is used up.
             */
            init {
                var i = 0
                var trunc = ""
                val j = trunc.length
                var c: Char = '\t'
                var l = -1
                while (true) {
                    // The pre-increment skips the length character, so the segment covers the
                    // c.code characters after it. The later l += c.code then lands on the next
                    // length character.
                    strings[i++] = trunc.substring(++l, l + c.code).toCharArray()
                        .let {
                            if (it.size < 2) {
                                it[0] = (it[0].code xor 0x33).toChar()
                            }
                            return@let it
                        }
                        .let {
                            val size = it.size
                            var i2 = 0
                            while (size > i2) {
                                val nchar = it[i2]
                                // The mask cycles every 7 characters, so positions 0 and 7 of a
                                // segment use the same mask.
                                val nIndex = i2++ % 7
                                it[i2 - 1] = (nchar.code xor (48 xor when (nIndex) {
                                    0     -> 3
                                    1     -> 72
                                    2     -> 117
                                    3     -> 67
                                    4     -> 7
                                    5     -> 77
                                    else  -> 51
                                })).toChar()
                            }
                            return@let it
                        }
                        .let { String(it).intern() }
                    l += c.code
                    // At the end of the first source, the second pass starts from index -1 with
                    // length 7 and constant 69.
                    if (l >= j) {
                        trunc = ""
                        val j2 = trunc.length
                        c = '\u0007'
                        l = -1
                        while (true) {
                            strings[i++] = trunc.substring(++l, l + c.code).toCharArray()
                                .let {
                                    if (it.size < 2) {
                                        it[0] = (it[0].code xor 0x33).toChar()
                                    }
                                    return@let it
                                }
                                .let {
                                    val size = it.size
                                    var i2 = 0
                                    while (size > i2) {
                                        val nchar = it[i2]
                                        val nIndex = i2++ % 7
                                        it[i2 - 1] = (nchar.code xor (69 xor when (nIndex) {
                                            0     -> 3
                                            1     -> 72
                                            2     -> 117
                                            3     -> 67
                                            4     -> 7
                                            5     -> 77
                                            else  -> 51
                                        })).toChar()
                                    }
                                    return@let it
                                }
                                .let { String(it).intern() }
                            l += c.code
                            if (l >= j2) break
                            c = trunc[l]
                        }
                        break
                    }
                    c = trunc[l]
                }
            }

        }
    }

    // Holds the 22 message and configuration strings used above by index, built with the same
    // two-pass segment scheme but its own constants.
    private companion object {
        private val strings = Array(22) { "" }

        init {

            var i = 0
            var trunc = ""
            val j = trunc.length
            var c: Char = '\u000f'
            var l = -1

            while (true) {
                // Same scheme as in Handler: segment lengths are read from the source, single
                // characters are pre-XORed with 0x3f, and masks cycle over 7 positions with pass
                // constant 63.
                strings[i++] = trunc.substring(++l, l + c.code).toCharArray()
                    .let {
                        if (it.size < 2) {
                            it[0] = (it[0].code xor 0x3f).toChar()
                        }
                        return@let it
                    }
                    .let {
                        val size = it.size
                        var i2 = 0
                        while (size > i2) {
                            val nchar = it[i2]
                            val nIndex = i2++ % 7
                            it[i2 - 1] = (nchar.code xor (63 xor when (nIndex) {
                                0     -> 73
                                1     -> 53
                                2     -> 5
                                3     -> 103
                                4     -> 27
                                5     -> 96
                                else  -> 63
                            })).toChar()
                        }
                        return@let it
                    }
                    .let { String(it).intern() }
                l += c.code
                // Switches to the second source with starting length 25 and pass constant 41, then
                // stops when that source is used up.
                if (l >= j) {
                    trunc = ""
                    val j2 = trunc.length
                    c = '\u0019'
                    l = -1
                    while (true) {
                        strings[i++] = trunc.substring(++l, l + c.code).toCharArray()
                            .let {
                                if (it.size < 2) {
                                    it[0] = (it[0].code xor 0x3f).toChar()
                                }
                                return@let it
                            }
                            .let {
                                val size = it.size
                                var i2 = 0
                                while (size > i2) {
                                    val nchar = it[i2]
                                    val nIndex = i2++ % 7
                                    it[i2 - 1] = (nchar.code xor (41 xor when (nIndex) {
                                        0     -> 73
                                        1     -> 53
                                        2     -> 5
                                        3     -> 103
                                        4     -> 27
                                        5     -> 96
                                        else  -> 63
                                    })).toChar()
                                }
                                return@let it
                            }
                            .let { String(it).intern() }
                        l += c.code
                        if (l >= j2) break
                        c = trunc[l]
                    }
                    break
                }
                c = trunc[l]
            }

        }

    }}
