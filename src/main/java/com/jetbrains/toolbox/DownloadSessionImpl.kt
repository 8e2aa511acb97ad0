package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Extends AbstractCoroutineContextElement under DownloadSession.Key, so an instance can be put
 * into a coroutine context and looked up there by that key.
 */
class DownloadSessionImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    downloadManager: DownloadManager
) : AbstractCoroutineContextElement(DownloadSession.Key), DownloadSession {

    /**
     * Default client
     */
    override val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .protocols(listOf(Protocol.HTTP_1_1))
        .dispatcher(Dispatcher(executorService))
        .let { setupProxy(it) }
        .let(::setupTrustedCertificates)
        .retryOnConnectionFailure(true)
        .cache(Cache(downloadManager.downloadDirectory, 50 * 1000 * 1000))
        .build()

    /**
     * The table is built once, when the companion is initialised, and every instance shares it.
     */
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its two encoded blocks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Reads two encoded blocks into 22 slots, using one key per block (27, then 69). The
            // first chunk of each block has a fixed length: 15 for the first block and '/'.code
            // for the second. After that, the character just past each chunk gives the length of
            // the next chunk.
            val decoded = arrayOfNulls<String>(22)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 15
            var position = -1
            var key = 27
            var lastBlock = false
            // Because position starts at -1, the first increment lands on 0. A 15-character chunk
            // then covers 0..14, and position moves to 15, where it reads the next length. The
            // next pass increments to 16 and so skips that length character.
            while (true) {
                position++
                val chunk = encoded.substring(position, position + chunkLength)
                decoded[count++] = decode(key, toChars(chunk))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                // When the first block runs out, the loop resets its state for the second block.
                // When the second block runs out, the loop stops.
                if (lastBlock) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = '/'.code
                position = -1
                key = 69
                lastBlock = true
            }
            // This unchecked cast assumes that the two blocks together filled all 22 slots.
            return decoded as Array<String>
        }

        // A one-character chunk is also XORed with 0x7f before decoding. Longer chunks pass
        // through unchanged.
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        // Each character is XORed with the key XORed with a mask that repeats every 7 positions.
        // For example, index 8 gives 8 % 7 = 1, so the mask is 76, and with key 27 the character
        // is XORed with 27 xor 76 = 87.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 76
                    2 -> 67
                    3 -> 56
                    4 -> 82
                    5 -> 41
                    else -> 127
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }

    /**
     * Post form data and download the response to the memory
     */
    override suspend fun post(url: String, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray> {
        // Each map entry becomes one form field. An empty map sends an empty form body.
        val formBuilder = FormBody.Builder()
        query.entries.forEach { formBuilder.add(it.key, it.value) }

        val body = formBuilder.build()
        val builder = createNewRequest(url, authorization).post(body)
        return makeCall(builder, url)
    }

    /**
     * Post JSON data and download the response to the memory
     */
    override suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray> {
        // The JSON is serialised with toString and sent under the media type taken from table
        // entry 6.
        val body = json.toString().toRequestBody(strings[6].toMediaType())
        // JSON posts always go out without an authorization value.
        val builder = createNewRequest(url, null).post(body)
        return makeCall(builder, url)
    }

    private suspend fun makeCall(
        builder: Request.Builder,
        url: String
    ):  Pair<DownloadResult, ByteArray> {
        val emptyBytes = byteArrayOf()
        // This step covers only the call itself. Reading the response body is handled separately
        // below.
        val response = try {
            httpClient.newCall(builder.build()).await()
        } catch (e: IOException) {
            return Pair(e.toDownloadResult(url), emptyBytes)
        } catch (e: Throwable) {
            return Pair(
                DownloadResult.Failed(e.message ?: strings[10]),
                emptyBytes
            )
        }

        // The use block closes the response on every path. Any failure while building the result
        // is logged and turned into Failed with an empty body.
        return try {
            response.use {
                // A missing body yields an empty array, not null.
                val result = Pair(response.toDownloadResult(), response.readBody() ?: emptyBytes)
                result
            }
        } catch (e: Throwable) {
            Logger.info(e, strings[12] + url + strings[7] + e.message)
            Pair(
                DownloadResult.Failed(e.message ?: strings[10]),
                emptyBytes
            )
        }
    }

    /**
     * The body is closed after reading. A read failure is logged with the request URL and
     * rethrown, so the caller's catch turns it into Failed.
     */
    private fun Response.readBody(): ByteArray? {
        return try {
            body?.use { body -> body.bytes() }
        } catch (e: Throwable) {
            Logger.error(e, strings[1] + request.url)
            throw e
        }
    }

    /**
     * Download data to the memory
     */
    override suspend fun getAsync(url: String, maxsize: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean): Pair<DownloadResult, ByteArray> {
        val request = createNewRequest(url, authorization)
            .get()
            .build()
        val emptyBytes = byteArrayOf()

        // This works like makeCall, except that non-IO failures are also logged here.
        val response = try {
            httpClient.newCall(request).await()
        } catch (e: IOException) {
            return Pair(e.toDownloadResult(url), emptyBytes)
        } catch (e: Throwable) {
            Logger.info(e, strings[17] + url + strings[11] + e.message)
            return Pair(
                DownloadResult.Failed(e.message ?: strings[19]),
                emptyBytes
            )
        }

        return try {
            response.use {
                // A 403 body is read as text only to report it. It is logged when suppressed and
                // passed to progress otherwise, with fallback text if the body is null. Either way
                // the caller gets the status result with no bytes, and the early return still
                // closes the response.
                if (response.code == 403) {
                    val body = response.body?.use { it.string() }
                    if (suppressAuthorizationError) {
                        Logger.info(strings[18] + body)
                        return Pair(response.toDownloadResult(), emptyBytes)
                    }

                    progress?.error(body ?: strings[21])
                    return Pair(response.toDownloadResult(), emptyBytes)
                }

                // Every other status, error codes included, has its whole body stream read into
                // memory.
                var bytes: ByteArray? = null
                response.body?.use { body ->
                    body.byteStream().use { input ->
                        bytes = input.readBytes()
                    }
                }

                Pair(response.toDownloadResult(), bytes ?: emptyBytes)
            }
        } catch (e: Throwable) {
            Logger.info(e, strings[14] + url + strings[7] + e.message)
            Pair(
                DownloadResult.Failed(e.message ?: strings[10]),
                emptyBytes
            )
        }
    }

    /**
     * In the code shown, this runs only while httpClient is being built. The proxy settings are
     * therefore read once, and later changes do not reach this client.
     */
    private fun setupProxy(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        return setupProxy(builder, settingsManager.settings.value.proxy)
    }

    fun setupProxy(builder: OkHttpClient.Builder, proxySettings: ProxySettings): OkHttpClient.Builder {
        // A disabled flag or the DISABLED type leaves the builder untouched.
        if (!proxySettings.enabled || proxySettings.type == ProxyType.DISABLED) {
            return builder
        }

        try {
            if (proxySettings.type == ProxyType.SYSTEM || proxySettings.type == ProxyType.AUTOMATIC) {
                // SYSTEM searches platform-specific sources in the order given. AUTOMATIC builds a
                // PAC selector from configurationUrl.
                val selector = if (proxySettings.type == ProxyType.SYSTEM) {
                    ProxySearch().apply {
                        if (OS.isLinux) {
                            addStrategy(ProxySearch.Strategy.GNOME)
                            addStrategy(ProxySearch.Strategy.KDE)
                            addStrategy(ProxySearch.Strategy.ENV_VAR)
                            addStrategy(ProxySearch.Strategy.FIREFOX)
                        } else if (OS.isWindows)  {
                            addStrategy(ProxySearch.Strategy.WIN)
                            addStrategy(ProxySearch.Strategy.FIREFOX)
                            addStrategy(ProxySearch.Strategy.JAVA)
                        } else {
                            addStrategy(ProxySearch.Strategy.OS_DEFAULT)
                        }
                    }.let {
                        it.proxySelector
                    }
                } else {
                    ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
                }

                // If no selector is found, the client goes without a proxy and without a proxy
                // authenticator.
                selector ?: return builder

                builder.proxySelector(selector)
            } else {
                // Types other than SYSTEM and AUTOMATIC get a fixed proxy at host:port, and
                // toJavaType throws for any type it does not map.
                builder.proxy(Proxy(proxySettings.type.toJavaType(), InetSocketAddress(proxySettings.host, proxySettings.port)))
            }

            // The authenticator is added only after a proxy or selector has been set.
            builder.proxyAuthenticator(ProxyAuthenticator(settingsManager))
        } catch (e: Throwable) {
            // Any failure is logged and the builder is returned as it stands. For example, if
            // toJavaType throws, no proxy and no authenticator are set.
            Logger.info(e, strings[5])
        }

        return builder
    }

    private fun setupTrustedCertificates(builder: OkHttpClient.Builder): OkHttpClient.Builder  {
        try {
            // With no current context, OkHttp's own TLS defaults stay in place.
            certificateManager.currentContext()?.let { sslContext ->
                builder.sslSocketFactory(sslContext.socketFactory,  sslContext.trustManager)
            }
        } catch (e: Throwable) {
            // On failure, the builder is returned with its TLS settings unchanged.
            Logger.error(e, strings[15])
        }
        return builder
    }

    private fun ProxyType.toJavaType(): Proxy.Type  {
        // setupProxy returns early for DISABLED and routes SYSTEM and AUTOMATIC to selectors, so
        // in the code shown this runs only for the other types.
        return when (this) {
            ProxyType.HTTP -> Proxy.Type.HTTP
            ProxyType.SOCKS -> Proxy.Type.SOCKS
            ProxyType.DISABLED -> Proxy.Type.DIRECT
            else -> throw IllegalStateException(strings[3])
        }
    }
}
