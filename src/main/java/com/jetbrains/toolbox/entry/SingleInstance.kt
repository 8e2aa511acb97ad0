package com.jetbrains.toolbox.entry

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

// One instance runs per data directory; a later start hands it its message over a loopback socket
class SingleInstance private constructor(private val server: ServerSocket) : Closeable by server {

    // Passes each later start's message to the handler
    fun serve(handler: (String) -> Unit) {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                runCatching { server.accept().use { it.getInputStream().readBytes().decodeToString() } }
                    .onSuccess { message -> runCatching { handler(message) }.onFailure { Logger.error(it) } }
            }
        }
    }

    companion object {
        private const val PORT_FILE = ".port"

        // The working directory, a newline and the arguments, an argument with spaces in quotes
        fun message(workingDirectory: String, args: List<String>): String =
            workingDirectory + "\n" + args.joinToString(" ") { if (' ' in it) "\"$it\"" else it }

        // Returns null once a running instance took the message; else listens for later starts
        fun claim(dataDirectory: File, message: String, handOff: Boolean): SingleInstance? {
            val portFile = File(dataDirectory, PORT_FILE)
            val port = if (handOff && portFile.isFile) portFile.readText().trim().toIntOrNull() else null
            if (port != null) {
                try {
                    Socket(InetAddress.getLoopbackAddress(), port).use { it.getOutputStream().write(message.encodeToByteArray()) }
                    return null
                } catch (e: IOException) {
                    // the instance that wrote the port has ended
                }
            }
            val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            dataDirectory.mkdirs()
            portFile.writeText(server.localPort.toString())
            return SingleInstance(server)
        }
    }
}
