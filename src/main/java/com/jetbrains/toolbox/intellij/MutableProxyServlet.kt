/*
 * Routes proxied HTTP requests to repository targets. Jetty calls rewriteTarget for each client
 * request, which asks the registered handlers in order for a mapped URL, fetches that handler's
 * auth token, keeps it as a request attribute and logs the mapping. addProxyHeaders later reads a
 * request attribute and, if it holds a String, sets it as a header on the outgoing request. When
 * rewriteTarget returns null, Jetty calls onProxyRewriteFailed, which picks the error status.
 * Attribute names, header names and log text come from a table built once in the companion object.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.getDurationTracer
import java.util.concurrent.CopyOnWriteArrayList
import org.tinylog.Supplier
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.eclipse.jetty.util.log.Log
import org.eclipse.jetty.util.log.Logger

/**
 * A [ProxyServlet] that forwards each request to the first of the registered [handlers] that maps the request URL.
 *
 * @see PluginRepositoryHandler
 * @see handlers
 */
class MutableProxyServlet : ProxyServlet() {

    /**
     * Order sets priority, because the first handler that maps a URL wins. The copy-on-write list
     * lets handlers be added or removed while requests are iterating it.
     */
    val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

    override fun createLogger(): Logger {
        return Log.getLogger(this::class.java)
    }

    override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
        // A non-null value under this attribute gives 503 Service Unavailable. Any other failure
        // gets 406 Not Acceptable.
        when (clientRequest.getAttribute(decodedStrings[9]) != null) {
            true -> sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
            else -> sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_NOT_ACCEPTABLE)
        }
    }

    override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
        // The sequence is lazy, so mapUrl is not called on any handler after the first one that
        // returns a non-null URL. The URL is paired with the handler that produced it.
        val rewriteData = handlers
            .asSequence()
            .mapNotNull { handler -> handler.mapUrl(clientRequest.requestURI)?.let { it to handler } }
            .firstOrNull()

        // Returning null makes Jetty call onProxyRewriteFailed instead of forwarding.
        if (rewriteData == null) {
            org.tinylog.Logger.warn(Supplier { "${decodedStrings[16]}${clientRequest.method} ${clientRequest.requestURI}" })
            return null
        }

        val (proxyToUrl, handler) = rewriteData

        // the measured duration includes retrieving the auth token
        val tracer = getDurationTracer()
        // Any Throwable from the token supplier aborts the rewrite. The request is marked with an
        // attribute, the error is logged, and null is returned.
        val authToken = try {
            handler.getAuthToken()
        } catch (t: Throwable) {
            clientRequest.setAttribute(decodedStrings[8], true)
            org.tinylog.Logger.warn(t, Supplier { "${decodedStrings[13]}$handler${decodedStrings[25]}${t.message}" })
            return null
        }

        // A null token sets no attribute, so addProxyHeaders adds nothing for this request.
        if (authToken != null) {
            clientRequest.setAttribute(decodedStrings[20], authToken)
        }

        // The Supplier builds the message only if info logging is enabled, so tracer() is read at
        // log time.
        org.tinylog.Logger.info(Supplier {
            val method = clientRequest.method
            val urlPath = clientRequest.requestURI
            // The elapsed time is shown only when a token was obtained. Otherwise fixed text is
            // used.
            val duration = if (authToken != null) {
                "${decodedStrings[29]}${tracer()}" + ""
            } else {
                decodedStrings[21]
            }
            "${decodedStrings[3]}$method $urlPath${decodedStrings[5]}$proxyToUrl $duration" + "" + handler.feedItemInfo + ""
        })

        org.tinylog.Logger.debug(Supplier {
            buildString {
                append(
                    "${decodedStrings[10]}${clientRequest.method}${decodedStrings[22]}${handler.feedItemInfo}${decodedStrings[2]}"
                )
                // A header with several values adds one entry per value.
                for (headerName in clientRequest.headerNames) {
                    for (headerValue in clientRequest.getHeaders(headerName)) {
                        append("$headerName${decodedStrings[7]}$headerValue${decodedStrings[19]}")
                    }
                }
            }.trim().trim(',')
        })

        return proxyToUrl
    }

    override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
        // Any value that is not a String, including a missing attribute, adds no header.
        val authToken = clientRequest.getAttribute(decodedStrings[0])
        if (authToken is String) {
            proxyRequest.header(decodedStrings[14], authToken)
        }
    }

    companion object {
        /**
         * Built once when the class is initialised, then shared by all requests.
         */
        private val decodedStrings: Array<String> = decodeStrings()

        // Strings are stored encoded in chunks; every chunk after the first is preceded by a char holding its length.
        private fun decodeStrings(): Array<String> {
            val strings = ArrayList<String>(30)
            decodeChunks("", 13, 25, strings)
            decodeChunks("", 5, 29, strings)
            return strings.toTypedArray()
        }

        /**
         * The first chunk has firstLength chars. Each later length is the code of the char just
         * before that chunk. For example, if the char after a 13-char first chunk has code 5, the
         * next 5 chars form the next string. Decoding stops once index reaches the end of blob.
         */
        private fun decodeChunks(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, toMaskedChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) {
                    return
                }
                length = blob[index].code
                index++
            }
        }

        /**
         * Only single-char chunks get this extra XOR. Longer chunks are returned unchanged.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask that repeats every 7 positions. The result is
         * interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 103
                    2 -> 93
                    3 -> 62
                    4 -> 25
                    5 -> 61
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
