/*
 * Manages the OAuth accounts of one provider: it starts and cancels browser logins, exchanges
 * returned codes for tokens, keeps the account list and emits login and logout events. Each
 * account's token is stored as JSON in the keychain under the account id and the provider name;
 * `_accounts` holds the account list. `getToken` and `refreshIfNeeded` share `refreshMutex`, read
 * the stored token, refresh it through `fetchRefreshedToken` when it is close to expiry, and write
 * the result back. Subclasses supply the account and token types and the refresh request layout.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.toOAuthResponse
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.keychain.resetInKeychain
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.getAndUpdateInPlace

import java.net.URI

import kotlin.text.Charsets
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

import org.tinylog.kotlin.Logger

abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    override val id: String,
    override val displayName: String,
    private val urlPrefix: String,
    private val tokenSerializer: KSerializer<SAT>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    internal val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    private val fusAccount: FusEnums.Account,
    internal val timeProvider: TimeProvider,
    private val clientProvider: ClientProvider
) : AccountProvider<A, SAT> {

    /**
     * A `SupervisorJob` keeps one failing child launched here (event emission, login timeout) from
     * cancelling the others; blocking keychain and network work runs on the IO dispatcher.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Serialises refreshes so that two callers never refresh at the same time and each reads the
     * keychain only after an earlier refresh has stored its result.
     */
    private val refreshMutex = Mutex()

    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    /**
     * Holds the pending client's `baseUrl`, or null when no login is in progress; it is started
     * eagerly so `.value` is current without collectors.
     */
    override val authState = _authClient.mapLatest { it?.baseUrl }.stateIn(this, SharingStarted.Eagerly, null)

    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts = _accounts.asStateFlow()

    internal val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration
    protected abstract fun updateToken(previousToken: SAT, newToken: OAuth2Token): SAT
    protected abstract fun updateAccountTimestamp(account: A, lastRefreshedAt: Long, refreshExpiresIn: Long?): A
    protected abstract suspend fun handle(
        token: OAuth2Token,
        authConfig: AuthConfiguration
    )

    protected abstract fun tryCast(account: Account): A?

    private fun readTokenFromKeychain(accountId: String): SAT? {
        return keychain.fetchFromKeychain(accountId, providerName())?.let {
            jsonx.decodeFromString(tokenSerializer, it)
        }
    }

    private fun storeTokenInKeychain(accountId: String, token: SAT) {
        val encodedToken = jsonx.encodeToString(tokenSerializer, token)
        keychain.writeToKeychain(accountId, encodedToken, providerName())
    }

    private fun removeTokenFromKeychain(accountId: String) {
        keychain.resetInKeychain(accountId, providerName())
    }

    /**
     * Fetch a new 'OAuth2Token' of type [OAuth2Token] using [refreshToken].
     *
     * @param config provides the refresh url, parameters, content type and authorization
     */
    internal suspend fun fetchRefreshedToken(config: RefreshConfiguration, refreshToken: String): OAuth2Token {
        val now =
            timeProvider.nowInSeconds() // taken before the request is sent

        val session = coroutineScope { refreshSession() }
        // Adding to the map replaces any entry in `config.parameters` with the same key.
        val params = config.parameters + mapOf(strings[51] to refreshToken)
        val response = try {
            with(session) {
                when(config.contentType) {
                    RefreshConfiguration.ContentType.FORM_URL_ENCODED -> post(config.refreshUrl, params, config.authorization)
                    RefreshConfiguration.ContentType.JSON -> post(
                        config.refreshUrl,
                        JsonObject(params.mapValues { JsonPrimitive(it.value) })
                    )
                }
            }
        } catch (e: Throwable) {
            val msg = strings[6] + e.message
            Logger.warn(msg, e)
            throw NetworkConnectivityException(msg, e)
        }

        // `response` pairs a download result with the raw body bytes, so the body is available for
        // messages even on failure.
        val (result, data) = response
        val downloaded = String(data, Charsets.UTF_8)
        // Network problems surface as `NetworkConnectivityException` and every rejected or
        // unreadable response as `LoginRequiredException`; `getToken` marks the account expired
        // only for the latter.
        when (result) {
            is DownloadResult.NotConnected -> throw NetworkConnectivityException(strings[34] + config.refreshUrl + strings[15] + result.error)
            is DownloadResult.Failed -> throw LoginRequiredException(strings[31] + result.error + strings[15] + downloaded)
            is DownloadResult.Downloaded -> {
                val parsed = try {
                    jsonx.parseToJsonElement(downloaded).jsonObject
                } catch (e: Exception) {
                    throw LoginRequiredException(strings[47] + downloaded + strings[42], e)
                }
                // A body that parses but contains this key is treated as a rejection even though
                // the download succeeded.
                if (parsed.containsKey(strings[2])) throw LoginRequiredException(strings[32] + downloaded)
                try {
                    // `expiresAt` is counted from `now`, taken before sending, so request latency
                    // makes the token look older, never younger. With now = 1000 and expiresIn =
                    // 3600, expiresAt is 4600; a missing `expiresIn` gives expiresAt = now.
                    return jsonx.decodeFromJsonElement<OAuth2Token>(parsed).let { it.copy(expiresAt = now + (it.expiresIn ?: 0L)) }
                } catch (e: Exception) {
                    throw LoginRequiredException(strings[20] + downloaded + strings[8], e)
                }
            }

            else -> throw LoginRequiredException(strings[46] + result)
        }
    }

    private suspend fun refreshStoreAndGetToken(account: A, stored: SAT): SAT {
        Logger.debug(strings[41] + displayName + strings[7] + account.id)
        val refreshToken = stored.refreshToken
        // A blank refresh token cannot be exchanged, so the user must log in again.
        if (refreshToken.isBlank()) {
            throw LoginRequiredException(strings[27])
        }
        val now = timeProvider.nowInSeconds()
        val refreshConfig = createRefreshConfiguration(account)
        val token = fetchRefreshedToken(refreshConfig, refreshToken)
        // The account timestamp is updated before the new token is written to the keychain, using
        // `now` read before the request.
        updateAccount(account.id) {
            updateAccountTimestamp(
                it,
                now,
                token.refreshExpiresIn
            )
        }
        val updatedToken = updateToken(stored, token)
        storeTokenInKeychain(account.id, updatedToken)
        return updatedToken
    }

    protected fun updateAccount(id: String, absent: A? = null, update: (A) -> A): A? {
        // Accounts are matched by id; `absent` is offered to `getAndUpdateInPlace` for when none
        // matches, as `add` and `tryLoadAccounts` do.
        return _accounts.getAndUpdateInPlace(absent, update) { it.id == id }
    }

    // Accounts hold no flags: an expired one is one whose refresh window has closed (Account.expired),
    // and one being logged out leaves the list in logoutSession.
    private fun A.copy(expired: Boolean = this.expired, logout: Boolean = false): A = when {
        // With `logout` set, or with an unchanged flag, the same account is returned; `logout`
        // relies on this to read the account without altering it.
        logout || expired == this.expired -> this
        // Marking an account expired keeps its last refresh time and sets the refresh lifetime to
        // 0; clearing the flag restamps it with the current time.
        expired -> updateAccountTimestamp(this, lastRefreshedAt ?: 0L, 0L)
        else -> updateAccountTimestamp(this, timeProvider.nowInSeconds(), refreshExpiresIn)
    }

    /**
     * Reuses the `DownloadSession` already in the coroutine context, as placed there by
     * `withSession`, `launchWithSession` or `handle(response)`, and creates a new one only
     * otherwise.
     */
    private fun CoroutineScope.refreshSession(): DownloadSession =
        coroutineContext[DownloadSession] ?: downloadManager.createSession()

    private suspend fun logoutSession(account: A?) {
        account ?: return
        _accounts.update { accounts -> accounts.filterNot { it.id == account.id } }
        _authEvent.emit(AuthEvent.LoggedOut(this, account))
    }

    /**
     * Either returns true or throws; a false result comes only from the caller when no login is
     * pending.
     */
    private suspend fun handle(client: OAuth2Client, response: OAuth2Response): Boolean {
        val token = client.fetchFromCode(response)
        handle(token, client.authConfiguration)
        return true
    }

    protected fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        // The token is stored before the account appears in the list, so a listener reacting to
        // the new account can already read it.
        storeTokenInKeychain(account.id, token)
        updateAccount(account.id, account) { account.copy(expired = false) }
        // Emitting in a child coroutine keeps `add` non-suspending; `emit` on this unbuffered flow
        // waits until every current subscriber has received the event.
        launch {
            _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration))
        }
    }

    protected suspend fun handle(response: OAuth2Response): Boolean {
        val oauthClient = _authClient.value
        // No client means no login was started, it was cancelled, or its time limit ran out.
        if (oauthClient == null) {
            Logger.warn(strings[43] + providerName())
            return false
        }
        return withContext(downloadManager.createSession()) {
            handle(oauthClient, response)
        }
    }

    override suspend fun getToken(id: String): SAT {
        return getToken(id, false)
    }

    protected suspend fun getToken(id: String, allowStale: Boolean): SAT {
        return refreshMutex.withLock {
            val account = getAccount(id) ?: throw LoginRequiredException(strings[19] + id)
            try {
                // An expired account is rejected unless `allowStale`; the rejection is caught
                // below like any other `LoginRequiredException`.
                if (account.expired) {
                    if (allowStale) Logger.warn(strings[11] + id + strings[35])
                    else throw LoginRequiredException(strings[28] + id + strings[54])
                }
                val token = readTokenFromKeychain(account.id)
                    ?: throw LoginRequiredException(strings[12] + id)
                // A refresh happens when the account's refresh window is about to close or the
                // access token itself is expired or nearly so.
                return if (!account.willExpire && !token.isExpiredOrAlmostExpired()) token
                else try {
                    refreshStoreAndGetToken(account, token)
                } catch (e: Exception) {
                    // With `allowStale` any refresh failure, `LoginRequiredException` included,
                    // returns the old token without marking the account expired.
                    if (allowStale) {
                        Logger.warn(
                            e,
                            strings[3] + id + strings[45]
                        )
                        token
                    } else {
                        throw e
                    }
                }
            } catch (e: LoginRequiredException) {
                // Only login failures flag the account as expired; other exceptions are logged and
                // rethrown while the account stays as it is.
                updateAccount(account.id) {
                    it.copy(
                        expired = true
                    )
                }
                Logger.error(strings[14] + displayName + strings[29] + account.id + strings[21] + e.message)
                throw e
            } catch (e: Exception) {
                Logger.error(e, strings[0] + displayName + strings[7] + account.id + strings[15] + e.message)
                throw e
            }
        }
    }

    override suspend fun refreshIfNeeded() {
        // Works on a snapshot of the list and takes the lock per account, so other `getToken`
        // calls can run between two refreshes.
        _accounts.value.filter {
            it.willExpire
        }.forEach { account ->
            val accountId = account.id
            Logger.debug(strings[18] + accountId + strings[25])
            try {
                refreshMutex.withLock {
                    val token = readTokenFromKeychain(accountId)
                        ?: throw IllegalStateException(strings[55] + accountId)
                    refreshStoreAndGetToken(account, token)
                }
            } catch (e: LoginRequiredException) {
                Logger.error(e)
                updateAccount(accountId) { it.copy(expired = true) }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
        return with(clientProvider.createClient(authConfiguration)) {
            // A new login replaces any pending client, so only the latest attempt's response is
            // accepted.
            _authClient.value = this
            val url = authUrl
            // Manual logins return the URL without opening it, leaving the caller to show it.
            if (!authConfiguration.manual) {
                osIntegrationManager.openUrl(url)
            }

            launch {
                delay(LOGIN_ATTEMPT_TTL)
                // After `LOGIN_ATTEMPT_TTL` (15 minutes) the client is cleared only if it is still
                // the current one, so a newer attempt is not cancelled by an older timer.
                _authClient.compareAndSet(expect = this@with, update = null)
            }

            url
        }
    }

    override fun cancelLogin() {
        _authClient.value = null
    }

    override suspend fun logout(id: String) {
        // The account is only read here; the keychain entry is removed at once, while removal from
        // the list and the `LoggedOut` event follow asynchronously. An unknown id yields null and
        // `logoutSession` then does nothing.
        val logoutAccount = updateAccount(id) { it.copy(logout = true) }
        removeTokenFromKeychain(id)
        launch {
            logoutSession(logoutAccount)
        }
    }

    override fun canHandle(uri: URI): Boolean {
        return uri.run { host == strings[52] && path.startsWith("" + urlPrefix) }
    }

    override suspend fun handle(uri: URI) {
        val response = uri.toOAuthResponse()
        val isOAuth2Response = handle(response)
        // Usage statistics are logged only when a pending login handled the response.
        if (isOAuth2Response) {
            statisticsManager.logger.log(
                Fus.Counters.Account.login,
                fusAccount,
                FusEnums.LoginMethod.URL
            )
        }
    }

    override fun launchWithSession(block: suspend CoroutineScope.() -> Unit) = launch(
        downloadManager.createSession(),
        block = block
    )

    override suspend fun <T> withSession(block: suspend CoroutineScope.() -> T?): T? = withContext(downloadManager.createSession(), block = block)

    override fun tryLoadAccounts(accounts: List<Account>) {
        accounts.mapNotNull(::tryCast).forEach {
            // The update returns the stored account unchanged, so an account already in the list
            // keeps its state and `it` is used only when none matches; accounts of another type
            // are dropped by `tryCast`.
            updateAccount(it.id, it) { a -> a.copy(expired = a.expired) }
        }
    }

    companion object {
        // Message texts are kept encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private val LOGIN_ATTEMPT_TTL = 15.minutes

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The table has 56 slots; the second blob fills them from the index where the first
            // one stopped.
            val table = arrayOfNulls<String>(56)
            val next = decodeSegments("", 108, 0x1c, table, 0)
            decodeSegments("", 22, 0x0c, table, next)
            return table as Array<String>
        }

        /**
         * Decodes the segments of [blob] into [table] starting at [start]; every segment after the first
         * is preceded by a char holding its length. Returns the next free index of [table].
         */
        private fun decodeSegments(blob: String, key: Int, firstLength: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                // The first segment has `firstLength` chars; with 0x1c it covers offsets 0 to 27,
                // the char at offset 28 gives the next length, and reading resumes at 29.
                table[index++] = decode(key, toChars(blob.substring(offset, offset + length)))
                offset += length
                // Stops once the offset reaches the end of the blob and returns the next free
                // slot.
                if (offset >= blob.length) return index
                length = blob[offset].code
                offset++
            }
        }

        private fun toChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over the char positions, and each char is XORed
                // with `key` XOR that mask.
                val mask = when (i % 7) {
                    0 -> 28
                    1 -> 36
                    2 -> 123
                    3 -> 79
                    4 -> 77
                    5 -> 60
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded texts share one instance.
            return String(chars).intern()
        }
    }
}
