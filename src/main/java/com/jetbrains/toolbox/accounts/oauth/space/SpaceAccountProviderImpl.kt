/*
 * Implements the Space account provider on top of AccountProviderImpl. It builds the login and
 * refresh configurations for a given instance URL. After a token arrives, handle fetches profile
 * and organization details and stores a SpaceAccount. updateOrganizationDetails later re-fetches
 * organization details for every stored account in parallel. All literal keys, paths and values
 * come from the STRINGS table, which the companion object fills when the class is initialized.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger
import java.util.Base64

/**
 * downloadManager is kept as a property because updateOrganizationDetails needs it to create a
 * session; the other dependencies are only passed to the base class.
 */
class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    val downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    timeProvider: TimeProvider,
    private val spaceDetailsProvider: SpaceDetailsProvider
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    id = STRINGS[18],
    displayName = STRINGS[29],
    urlPrefix = STRINGS[32],
    tokenSerializer = OAuthSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    osIntegrationManager = osIntegrationManager,
    notifications = notifications,
    statisticsManager = statisticsManager,
    fusAccount = FusEnums.Account.Space,
    timeProvider = timeProvider,
    clientProvider = clientProvider
), SpaceAccountProvider {
    private val encoder = Base64.getEncoder()
    /**
     * Built once per instance by Base64-encoding the concatenation of two table entries and
     * prefixing a third; the same value is sent as the auth header for both login and token
     * refresh.
     */
    private val appAuth =
        STRINGS[15] + String(encoder.encode((STRINGS[9] + "" + STRINGS[19]).toByteArray()), Charsets.UTF_8)

    /**
     * The refresh endpoint is the account's own instance URL plus a fixed path, so each account
     * refreshes against its own instance; the two form parameters are the same for every account.
     */
    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration = RefreshConfiguration(
        "${account.instanceUrl}${STRINGS[12]}",
        mapOf(
            STRINGS[23] to STRINGS[6],
            STRINGS[33] to STRINGS[5]
        ), appAuth,
        RefreshConfiguration.ContentType.FORM_URL_ENCODED
    )

    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken =
        previousToken.updateFrom(newToken)

    /**
     * Returns a new copy with only the two timestamp fields changed; the passed account is left
     * unmodified.
     */
    override fun updateAccountTimestamp(
        account: SpaceAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ): SpaceAccount {
        return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val accessToken = OAuthSecureToken(token)
        // With no instance URL in authState, the method returns without adding an account and
        // without calling cancelLogin.
        val instanceUrl = authState.value ?: return

        // The two lookups run one after the other with the fresh token; an exception from either
        // propagates, and no account is added.
        val profileDetails = spaceDetailsProvider.provideProfileDetails(accessToken, instanceUrl)
        val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(accessToken, instanceUrl)

        add(
            account = SpaceAccount(
                firstName = profileDetails.name.firstName,
                lastName = profileDetails.name.lastName,
                username = profileDetails.username,
                organizationName = organizationDetails.name,
                organizationLogoUrl = organizationDetails.logoUrl,
                instanceUrl = instanceUrl,
                lastRefreshedAt = timeProvider.nowInSeconds(),
                refreshExpiresIn = token.refreshExpiresIn
            ),
            token = accessToken,
            authConfiguration = authConfig
        )

        // Reached only after add returns, so the login state is cleared only once the account has
        // been stored.
        cancelLogin()
    }

    /**
     * The third header value is two table entries joined by a table separator; the body override
     * repeats one key/value pair that also appears in the headers.
     */
    override fun initiateLogin(instanceUrl: String) {
        val headerOverride = mapOf(
            STRINGS[37] to STRINGS[5],
            STRINGS[24] to STRINGS[3],
            STRINGS[16] to sequenceOf(STRINGS[11], STRINGS[17]).toList().joinToString(separator = STRINGS[35]),
            STRINGS[1] to STRINGS[39],
        )
        val bodyOverride = mapOf(
            STRINGS[40] to STRINGS[43],
            STRINGS[37] to STRINGS[5]
        )
        // The authorization and token endpoints are both formed by appending fixed paths to
        // instanceUrl, which is also passed as baseUrl.
        initiateLogin(
            AuthConfiguration(
                headerOverride,
                bodyOverride,
                "$instanceUrl${STRINGS[10]}",
                STRINGS[34],
                "$instanceUrl${STRINGS[31]}",
                baseUrl = instanceUrl,
                authHeader = appAuth
            )
        )
    }

    /**
     * Returns null rather than throwing when the account belongs to another provider.
     */
    override fun tryCast(account: Account): SpaceAccount? {
        return account as? SpaceAccount
    }

    override suspend fun updateOrganizationDetails() {
        // coroutineScope returns only after every per-account job has finished; each job catches
        // its own failures, so one failing account does not cancel the rest.
        coroutineScope {
            // A single session is created and shared as the coroutine context of all jobs.
            downloadManager.createSession().let { session ->
                accounts.value.map {
                    async(session) {
                        updateOrganizationIfRequired(it)
                    }
                }
            }
        }
    }

    private suspend fun updateOrganizationIfRequired(account: SpaceAccount) {
        val instanceUrl = account.instanceUrl
        Logger.info(STRINGS[4] + instanceUrl)
        runCatching {
            val token = getToken(account.id)
            val organizationDetails =
                spaceDetailsProvider.provideOrganizationDetails(token, account.instanceUrl)
            // The stored name and logo URL are wrapped in OrganizationDetails and compared with
            // equals, so updateAccount runs only when either value changed.
            if (organizationDetails != OrganizationDetails(
                    account.organizationName,
                    account.organizationLogoUrl
                )
            ) {
                updateAccount(account.id) {
                    account.copy(
                        organizationName = organizationDetails.name,
                        organizationLogoUrl = organizationDetails.logoUrl
                    )
                }
            }
        }.onFailure { Logger.warn(it, STRINGS[0] + instanceUrl) }
    }

    companion object {
        // String table, unpacked from two encoded segments when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            // Holds 44 entries; the final cast assumes the loop filled every slot.
            val strings = arrayOfNulls<String>(44)
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk of the first segment is 43 characters long; later chunks take their
            // length from the character just before them.
            var chunkLength = '+'.code
            var offset = -1
            var key = 34
            var secondSegment = false
            while (true) {
                // offset starts at -1 and is incremented before each read, which steps past the
                // length character that precedes each later chunk.
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                strings[count++] = decode(key, prepare(chunk))
                offset += chunkLength
                if (offset < length) {
                    // each following chunk is prefixed by its length
                    chunkLength = data[offset].code
                    continue
                }
                if (secondSegment) break
                // The loop makes exactly one switch to a second segment, which uses key 111 and a
                // first chunk length of 0x11 = 17.
                secondSegment = true
                data = ""
                length = data.length
                chunkLength = 0x11
                offset = -1
                key = 111
            }
            strings as Array<String>
        }

        private fun prepare(data: String): CharArray {
            val chars = data.toCharArray()
            // Only single-character chunks are XORed with 0x77 here; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters; for example, index 8 gives 8 % 7 = 1, so
                // mask 88, and with key 34 each such character is XORed with 34 xor 88 = 122.
                val mask = when (index % 7) {
                    0 -> 51
                    1 -> 88
                    2 -> 7
                    3 -> 17
                    4 -> 120
                    5 -> 16
                    else -> 119
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes repeated lookups of equal strings share one instance.
            return String(chars).intern()
        }
    }
}
