/*
 * Checks whether the running build meets a minimum version published by the enterprise server, and
 * prompts the user when it does not. The check runs once through the background scheduler. It runs
 * again, after a five second delay, each time the enterprise config flow emits a non-null value,
 * inside a download session context that supplies the HTTP client. A current version below the
 * minimum logs an error and shows a snackbar, and an update starts only if one is available and
 * the user accepts. The request path, header name and log texts come from a string table that the
 * companion builds once.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.httpClient
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseAppVersionChecker(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    downloadManager: DownloadManager,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val updateManager: UpdateManager,
    private val snackbarManager: SnackbarManager,
) {

    init {
        backgroundTaskScheduler.schedule {
            checkMinimumRequiredVersion()
        }

        enterpriseConfigManager.launch {
            delay(5000L)
            // collectLatest cancels a check still in flight when a newer config arrives.
            enterpriseConfigManager.solidConfig.collectLatest { config ->
                if (config != null) {
                    // The session context is where checkMinimumRequiredVersion finds the
                    // httpClient it reads from coroutineContext.
                    withContext(downloadManager.createSession()) {
                        checkMinimumRequiredVersion()
                    }
                }
            }
        }
    }

    suspend fun checkMinimumRequiredVersion() {
        // With no config loaded, the method returns before any request is made.
        val config = enterpriseConfigManager.solidConfig.value ?: return

        // Any exception from the request, parsing or a missing field ends here and logs a warning
        // with the server URL instead of propagating.
        runCatching { //swallow any error
            val httpClient = coroutineContext.httpClient
            val response = httpClient.newCall(
                Request.Builder()
                    .get()
                    .url(config.tbeServerUrl + strings[0])
                    .header(strings[2], Build.UserAgent)
                    .build()
            ).await()

            // A non-successful response ends the check without logging anything.
            if (response.isSuccessful) {
                val jsonObject = response.use { resp ->
                    val json = resp.body!!.use {
                        it.charStream().readText()
                    }
                    Json.parseToJsonElement(json) as JsonObject
                }

                // A missing key throws on the non-null assertion, which leads to the onFailure
                // warning.
                val minimumSupportedBuild = jsonObject[strings[6]]!!.jsonPrimitive.content
                val currentVersion = Version(Build.version)
                val minimumSupportedVersion = Version(minimumSupportedBuild)
                // If both versions are equal the check passes and returns, so prompts appear only
                // for strictly older builds.
                if (currentVersion >= minimumSupportedVersion) {
                    return
                }

                Logger.error(strings[1] + minimumSupportedBuild)
                if (updateManager.status.value.updateAvailable) {
                    // Only a result of exactly true starts the update, so a false or null result
                    // does nothing.
                    if (snackbarManager.showSnackbar(
                            SnackbarInfo.enterpriseMinimumSupportedVersion(
                                config.companyName,
                                minimumSupportedBuild
                            ),
                        ) == true
                    ) {
                        updateManager.update(false)
                    }
                } else {
                    snackbarManager.showSnackbar(
                        SnackbarInfo.enterpriseMinimumSupportedVersionNoUpdate(
                            config.companyName,
                            minimumSupportedBuild
                        )
                    )
                    Logger.error(strings[5] + minimumSupportedBuild)
                }
            }
        }.onFailure {
            Logger.warn(strings[11] + config.tbeServerUrl)
        }
    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = run {
            val decoded = ArrayList<String>(12)
            decodeBlob("", 20, 42, decoded)
            decodeBlob("", 23, 5, decoded)
            decoded.toTypedArray()
        }

        // Each entry is prefixed by its length as a char; the first length is given separately
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            // The first entry's length is passed in; each later entry is preceded by one char
            // whose code is that entry's length.
            var start = 0
            var length = firstLength
            while (true) {
                into += decodeString(key, decodeChars(blob.substring(start, start + length)))
                start += length
                // The loop stops once start reaches the end of the blob, so the last entry needs
                // no trailing length char.
                if (start >= blob.length) return
                length = blob[start].code
                start++
            }
        }

        private fun decodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Entries shorter than two chars get an extra xor with 0x5d before the keyed pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions; for example index 8 gives 8 % 7 = 1, so
                // mask 77, and that char is xored with key xor 77.
                val mask = when (index % 7) {
                    0 -> 43
                    1 -> 77
                    2 -> 9
                    3 -> 113
                    4 -> 109
                    5 -> 105
                    else -> 93
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // The result is interned, so equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }
}
