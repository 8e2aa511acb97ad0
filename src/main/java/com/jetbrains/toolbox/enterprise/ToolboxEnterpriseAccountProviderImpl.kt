/*
 * Provides enterprise-server accounts on top of the shared account provider base, tying OAuth
 * login, user lookup and token refresh to the server URL from the machine configuration. The
 * active account and a login-required signal are both derived by combining the current machine
 * configuration with the registered accounts. Login starts in initiateLogin with an
 * AuthConfiguration built from the server URL. handle then fetches user details with the received
 * token, registers the account and ends the login. URLs, parameter names and labels come from a
 * string table that the companion builds once when the class loads.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot
import com.jetbrains.toolbox.session
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: DownloadManager,
  keychain: Keychain,
  osIntegrationManager: OSIntegrationManager,
  notifications: Notifications,
  timeProvider: TimeProvider,
  val enterpriseConfigManager: EnterpriseConfigManager,
  statisticsManager: StatisticsManager,
  clientProvider: ClientProvider,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
  id = strings[11],
  displayName = strings[27],
  urlPrefix = strings[40],
  tokenSerializer = OAuthSecureToken.serializer(),
  keychain = keychain,
  downloadManager = downloadManager,
  osIntegrationManager = osIntegrationManager,
  notifications = notifications,
  statisticsManager = statisticsManager,
  fusAccount = FusEnums.Account.TBE,
  timeProvider = timeProvider,
  clientProvider = clientProvider,
), ToolboxEnterpriseAccountProvider {

  /**
   * Holds the account whose tbeServerUrl equals the configured server URL, and null when there is
   * no config or no account matches. stateIn with Eagerly starts collecting at construction, using
   * the provider itself as the scope, so value stays current even without subscribers.
   */
  override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> = combine(
    enterpriseConfigManager.solidConfig,
    accounts
  ) { config, accounts ->
    accounts.firstOrNull { it.tbeServerUrl == config?.tbeServerUrl }
  }.stateIn(this, SharingStarted.Eagerly, null)

  init {
    // Only in snapshot builds, and only when the environment variable is set, this posts a form to
    // an endpoint derived from the variable's URL. It turns the reply into a token and runs the
    // usual login steps with it.
    if (Build.isSNAPSHOT) {
      System.getenv(strings[1])?.let {
        val envVar = it
        Logger.error("${strings[16]}$envVar${strings[39]}")

        val client = OkHttpClient.Builder().build()
        val request = Request.Builder().url(
          envVar.toHttpUrl().newBuilder(strings[23])!!.build()
        ).post(
          FormBody.Builder()
            .add(strings[2], strings[31])
            .add(strings[4], strings[9])
            .add(strings[0], strings[5])
            .add(strings[7], strings[10])
            .build()
        ).build()
        val response = client.newCall(request).execute()

        // A non-success status throws here, which aborts construction of the provider.
        require(response.isSuccessful) {
          "${strings[42]}$it${strings[34]}$response"
        }

        // A missing body becomes an empty byte array, which then fails JSON parsing instead of
        // yielding a null.
        val responseData = response.body?.bytes() ?: ByteArray(0)
        val tokenJson: JsonObject = jsonx.parseToJsonElement(responseData.toString(Charsets.UTF_8)).jsonObject
        // Only the field names are logged, the response carries the tokens
        Logger.debug("${strings[19]}${tokenJson.keys}")

        // Only the access and ID tokens come from the reply. expiresIn and expiresAt are fixed at
        // 1, and refreshExpiresIn is the current time in milliseconds less 15 minutes.
        val oAuth2Token = OAuth2Token(
          accessToken = tokenJson[strings[24]].asText(),
          idToken = tokenJson[strings[15]].asText(),
          tokenType = strings[43],
          expiresIn = 1,
          refreshExpiresIn = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15),
          expiresAt = 1,
        )

        // The machine config must already be loaded, since a null value throws here.
        val machineConfig = enterpriseConfigManager.solidConfig.value!!
        val authConfiguration = createAuthConfiguration(machineConfig)
        // This blocks the constructing thread. initiateLogin runs before handle, and handle
        // returns without doing anything while authState holds no value. refreshIfNeeded comes
        // last, after the account has been added.
        runBlocking(downloadManager.createSession()) {
          initiateLogin(authConfiguration)
          handle(oAuth2Token, authConfiguration)
          refreshIfNeeded()
        }
      }
    }

    // Keeps loginRequired in step with the other state. It is false with no machine config, true
    // when configured but no account matches, and otherwise the active account's expired flag.
    // debounce(100) merges changes within 100 ms, so config and accounts changing together emit
    // once. collectLatest passes on only the newest value.
    launch {
      combine(activeAccount, enterpriseConfigManager.solidConfig) { activeAccount, solidConfig ->
        if (solidConfig == null) {
          return@combine false
        }

        if (activeAccount == null) {
          return@combine true
        }

        activeAccount.expired
      }.debounce(100).collectLatest {
        _loginRequired(it)
      }
    }
  }

  /**
   * Only the collector started in init writes this signal, and outside code sees it read-only
   * through loginRequired's slot.
   */
  private val _loginRequired = Signal<Boolean>()

  override val loginRequired: Slot<Boolean>
    get() = _loginRequired.slot

  /**
   * Registers the account behind a freshly received token, returning silently when authState holds
   * no backend URL. The fetched user details are stamped with the current time in seconds and the
   * token's refreshExpiresIn. add then stores account, token and configuration together, and
   * cancelLogin ends the pending login.
   */
  override suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration) {
    val secureToken = OAuthSecureToken(token)
    val backendUrl = authState.value ?: return
    val accountDetails = requestUserDetails(secureToken, backendUrl)
    val accountToRegister = accountDetails.copy(
      lastRefreshedAt = timeProvider.nowInSeconds(),
      refreshExpiresIn = token.refreshExpiresIn
    )
    add(accountToRegister, secureToken, authConfiguration)
    cancelLogin()
    Logger.info(strings[22] + accountToRegister.fullName + strings[44] + accountToRegister.email + "" + accountToRegister.id + "")
  }

  /**
   * Uses the session from the caller's coroutine context, so this must run inside a context that
   * carries one, as the runBlocking in init does. The second element of the response pair is read
   * as UTF-8 and parsed together with backendUrl into the account.
   */
  private suspend fun requestUserDetails(secureToken: OAuthSecureToken, backendUrl: String): ToolboxEnterpriseAccount {
    val url = "$backendUrl${strings[8]}"
    val session = coroutineScope {
      coroutineContext.session
    }

    val response = session.getAsync(url, 0L, null, authorization = secureToken.authorizationHeader)
    return ToolboxEnterpriseAccount.fromUserDetails(response.second.toString(Charsets.UTF_8), backendUrl)
  }

  /**
   * Refresh targets a path under the account's own server URL, with no extra parameters and JSON
   * content type.
   */
  override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration {
    return RefreshConfiguration(
      "${account.tbeServerUrl}${strings[30]}",
      emptyMap(),
      null,
      RefreshConfiguration.ContentType.JSON
    )
  }

  /**
   * Keeps the previous secure token and merges the new OAuth token into it through updateFrom.
   */
  override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken {
    return previousToken.updateFrom(newToken)
  }

  /**
   * Returns null for accounts of other types instead of throwing.
   */
  override fun tryCast(account: Account): ToolboxEnterpriseAccount? {
    return account as? ToolboxEnterpriseAccount
  }

  /**
   * Only the two timestamp fields change, and the copy keeps every other field of the account.
   */
  override fun updateAccountTimestamp(
    account: ToolboxEnterpriseAccount,
    lastRefreshedAt: Long,
    refreshExpiresIn: Long?
  ): ToolboxEnterpriseAccount {
    return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
  }

  /**
   * The token URL extends the authorization URL, and both sit under the server URL. The client id
   * and grant type parameter names come from the JetBrains account provider's string table, so
   * both providers send them under the same names.
   */
  private fun createAuthConfiguration(config: TbeMachineConfig): AuthConfiguration {
    val tbeServerUrl = config.tbeServerUrl
    val requestUrl = "$tbeServerUrl${strings[33]}"
    val clientId = strings[37]
    val grantType = strings[32]
    val names = JetBrainsAccountProviderImpl.strings
    return AuthConfiguration(
      authParams = mapOf(strings[17] to strings[26], names[30] to clientId),
      tokenParams = mapOf(names[40] to clientId, names[14] to grantType),
      authUrl = requestUrl,
      tokenUrl = "$requestUrl${strings[41]}",
      baseUrl = tbeServerUrl,
      contentType = RefreshConfiguration.ContentType.JSON,
    )
  }

  /**
   * Builds the configuration from the machine config passed in rather than from solidConfig.
   */
  override fun initiateLogin(machineConfig: TbeMachineConfig) {
    initiateLogin(createAuthConfiguration(machineConfig))
  }

  private companion object {
    // String constants are kept encoded and decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    /**
     * Fills a 46-slot table from two blocks, and the second block starts at the index where the
     * first stopped. Both blocks together must fill every slot before the array is treated as
     * non-null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(46)
      val count = readBlock("", 8, 55, table, 0)
      readBlock("", 2, 121, table, count)
      return table as Array<String>
    }

    // Each entry is stored with its length in the character before it; the first length is given
    private fun readBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // position starts at -1 so that the first pass, after incrementing, decodes characters 0 to
      // firstLength-1. For example, with firstLength 8 it decodes characters 0 to 7, and character
      // 8 gives the next chunk length. The next pass starts after that length character. The loop
      // returns the next free table index once the data is used up.
      var index = start
      var chunkLength = firstLength
      var position = -1
      while (true) {
        position++
        table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= data.length) {
          return index
        }
        chunkLength = data[position].code
      }
    }

    /**
     * Entries of a single character get one extra XOR with 0x3b before decode runs.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3b).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key XOR a mask chosen by index mod 7, so the masks repeat every
     * seven characters while the key differs per block. intern() lets equal decoded strings share
     * one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 102
          1 -> 107
          2 -> 4
          3 -> 27
          4 -> 125
          5 -> 26
          else -> 59
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
