/*
 * Specializes the generic account provider for JetBrains accounts. OAuth URLs come from a
 * refreshing value that is seeded with fallback URLs and computed by jbaConfig.fetchOAuthUrls.
 * initiateLogin builds the authorization settings, and handle turns a received token into an
 * account built from the ID token claims, adds it, makes it active and ends the login. The active
 * account is derived by combining settings with the account list. Switching, logout and activation
 * keep the IntelliJ user id in sync. Fixed names and parameter keys are read by index from a table
 * that the companion object builds when the class loads.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.RefreshingValue.Companion.refreshing
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.activeAccountId
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.util.Base64

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

internal class JetBrainsAccountProviderImpl(
    private val settingsManager: SettingsManager,
    internal val intellijPreferenceManager: IntellijPreferenceManager,
    notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    progressManager: ProgressManager,
    timeProvider: TimeProvider,
    private val jbaConfig: JetBrainsAccountConfig = JetBrainsAccountConfig(progressManager, settingsManager, downloadManager),
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
    id = strings[5],
    displayName = strings[4],
    urlPrefix = strings[17],
    tokenSerializer = JetBrainsAccountSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    osIntegrationManager = osIntegrationManager,
    notifications = notifications,
    statisticsManager = statisticsManager,
    fusAccount = FusEnums.Account.JBA,
    timeProvider = timeProvider,
    clientProvider = clientProvider
), JetBrainsAccountProvider {
    /**
     * Reads return the current URL set, which is seeded with jbaConfig.fallbackUrls and recomputed
     * by jbaConfig.fetchOAuthUrls.
     */
    private val urls by refreshing(
        initialValue = jbaConfig.fallbackUrls,
        computeValue = jbaConfig::fetchOAuthUrls
    )

    /**
     * Started eagerly in this provider's scope. It holds null until both flows emit, and whenever
     * the active id in settings matches no known account.
     */
    override val activeAccount =
        combine(
            settingsManager.settings,
            this.accounts
        ) { settings, accounts ->
            accounts.find { it.id == settings.activeAccountId }
        }.stateIn(this, SharingStarted.Eagerly, null)

    init {
        // Guard state shared with ApplicationHandler
        if (ApplicationHandler.getFlowMarkers() == null) {
            // Installs a four-slot array of nulls through JetBrainsAccountConfig, but only when
            // ApplicationHandler reports no markers.
            JetBrainsAccountConfig.setFlowMarkers(arrayOfNulls<String>(4))
        }
    }

    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
        // The refresh is a form-encoded post to the current token URL with no authorization value.
        // One parameter value is four table entries concatenated, and another is the OAuth client
        // id.
        return RefreshConfiguration(
            urls.tokenUrl,
            mapOf(
                strings[20] to strings[26],
                strings[29] to sequenceOf(strings[41], strings[22], strings[16], strings[38]).joinToString(""),
                strings[40] to jbaConfig.oAuthClientId
            ),
            null,
            RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )
    }

    override fun updateToken(previousToken: JetBrainsAccountSecureToken, newToken: OAuth2Token): JetBrainsAccountSecureToken {
        // The new token is merged into the previous one by updateFrom, not stored alone.
        return previousToken.updateFrom(newToken)
    }

    override fun updateAccountTimestamp(
        account: JetBrainsAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ): JetBrainsAccount {
        // Only the two refresh fields change. The copy leaves every other account field as it was.
        return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = JetBrainsAccountSecureToken(token)
        val oidcToken = secureToken.parseOIDCToken()
        // The account id prefers the accountId claim over sub, and the email field prefers email
        // over sub. A full name "Ada Lovelace King" splits at the first space into "Ada" and
        // "Lovelace King". A single word leaves lastName "", and a missing name leaves both "".
        val accountId = oidcToken.accountId ?: oidcToken.sub
        val id = oidcToken.email ?: oidcToken.sub

        val jbaAccount = JetBrainsAccount(
            id = accountId,
            firstName = (oidcToken.fullName ?: "").substringBefore(' '),
            lastName = (oidcToken.fullName ?: "").substringAfter(' ', ""),
            jbaLogin = oidcToken.jbaLogin,
            email = id,
            lastRefreshedAt = timeProvider.nowInSeconds(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        // Order matters: the account is stored before it is made active, and the login is
        // cancelled only after both steps succeed.
        add(jbaAccount, secureToken, authConfig)
        setActiveAccount(jbaAccount.id, secureToken)
        cancelLogin()
    }

    override suspend fun switchAccount(accountId: String) {
        // An unknown id is ignored. If getting the token fails, the failure is only logged and the
        // active account stays unchanged.
        getAccount(accountId) ?: return

        try {
            val freshSecureToken = getToken(accountId, true)
            setActiveAccount(accountId, freshSecureToken)
        } catch (t: Throwable) {
            Logger.warn(strings[12] + t.message)
        }
    }

    override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        val token = try {
            // The IDE token is Base64 text holding a JSON OAuth2Response. If decoding or parsing
            // fails, the error is logged, an error is shown to the user, the login is cancelled,
            // and the method returns false.
            val jsonString = String(Base64.getDecoder().decode(ideToken))
            jsonx.decodeFromString(OAuth2Response.serializer(), jsonString)
        } catch (e: Exception) {
            Logger.error(strings[27], e)
            notifications.showErrorMessage(i18n.tr(strings[19]))
            cancelLogin()
            return false
        }

        return try {
            // The FUS login counter is recorded only when handle reports that an account was
            // added. Any exception from handle is swallowed, and the method returns false.
            val added = handle(token)

            if (added) {
                statisticsManager.logger.log(Fus.Counters.Account.login, FusEnums.Account.JBA, FusEnums.LoginMethod.TOKEN)
            }

            added
        } catch (t: Throwable) {
            false
        }
    }

    override fun initiateLogin(manual: Boolean): String {
        val flowMarkers = JetBrainsAccountConfig.getFlowMarkers()
        // Manual logins use the manual redirect URI. baseUrl is set to the auth URL.
        val redirectUri = if (manual) urls.manualRedirectUri else urls.redirectUri
        val authConfiguration = AuthConfiguration(
            authParams = mapOf(
                strings[30] to jbaConfig.oAuthClientId,
                strings[21] to strings[33],
                strings[3] to sequenceOf(strings[31], strings[7], strings[39], strings[1]).toList().joinToString(strings[0])
            ),
            tokenParams = mapOf(
                strings[14] to strings[32],
                strings[40] to jbaConfig.oAuthClientId
            ),
            authUrl = urls.authUrl,
            redirectUrl = redirectUri,
            tokenUrl = urls.tokenUrl,
            manual = manual,
            baseUrl = urls.authUrl
        )

        val loginUrl = initiateLogin(authConfiguration)
        // The flow markers are read before the login starts. If markers were present,
        // ApplicationHandler then gets a fresh four-slot array of nulls.
        if (flowMarkers != null) {
            ApplicationHandler.setFlowMarkers(arrayOfNulls<ApplicationHandler>(4))
        }
        return loginUrl
    }

    override suspend fun logout(id: String) {
        // The base logout runs first. Inside the session, the IntelliJ user id is then cleared,
        // and the first remaining account, if any, is switched to and becomes active.
        super.logout(id)
        withSession {
            val newAccount = accounts.value.firstOrNull()
            intellijPreferenceManager.removeIntelliJUserId()
            if (newAccount != null) {
                switchAccount(newAccount.id)
            }
        }
    }

    private fun setActiveAccount(accountId: String, token: JetBrainsAccountSecureToken) {
        // The settings are updated before the IntelliJ user id is set, which uses the token's
        // accountUid claim and ID token.
        settingsManager.settings.update {
            it.copy(jba = JetBrainsAccountSettings(accountId))
        }
        intellijPreferenceManager.setIntelliJUserId(token.parseOIDCToken().accountUid, token.idToken)
    }

    /**
     * Returns null for accounts of any other provider type.
     */
    override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

    internal companion object {
        // String table decoded from XOR-masked chunks when the class is loaded
        val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Fills a table of 46 slots from two source passes, each with its own first chunk
            // length (3, then 7) and key (59, then 25). After each chunk, the next character's
            // code gives the next chunk's length, so a character with code 5 means the following 5
            // characters form one entry. The table is returned once the second source is used up.
            // Slots that are never reached stay "".
            val table = Array(46) { "" }
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = 3
            var offset = -1
            var key = 59
            var secondPart = false
            while (true) {
                offset++
                table[index++] = unmask(key, prepareChars(source.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = source[offset].code
                    continue
                }
                if (secondPart) {
                    return table
                }
                secondPart = true
                source = ""
                length = source.length
                chunkLength = 7
                offset = -1
                key = 25
            }
        }

        private fun prepareChars(chunk: String): CharArray {
            // Only a one-character chunk changes: its character is XORed with 0x7a.
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            // Each character is XORed in place with key xor a mask chosen by position modulo 7.
            // Position 9 gives 9 % 7 = 2, so it uses key xor 27. The result is interned.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 109
                    2 -> 27
                    3 -> 36
                    4 -> 33
                    5 -> 101
                    else -> 122
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
