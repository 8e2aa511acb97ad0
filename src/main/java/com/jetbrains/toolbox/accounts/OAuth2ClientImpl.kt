/*
 * Performs one authorization-code sign-in with a code challenge and verifier. Construction creates
 * a new state and challenge, and authUrl embeds them with the configured parameters. fetchFromCode
 * checks the redirect answer against that state, posts the code and verifier to the token
 * endpoint, and turns the JSON reply into an OAuth2Token with an absolute expiry time. The state
 * is fixed at construction, so one instance serves one sign-in attempt.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidCodeException
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.session
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

class OAuth2ClientImpl(
    override val authConfiguration: AuthConfiguration,
    private val securityCodes: SecurityCodeProvider = SecurityCodeProvider()
) : OAuth2Client {

    private val codeChallenge: String

    /**
     * This block runs before the authUrl initializer, so state and codeChallenge are already set
     * when the URL is built. The verifier sent later comes from the same securityCodes object.
     */
    init {
        securityCodes.newState()
        codeChallenge = securityCodes.newCodeChallenge()
    }

    /**
     * Query parameters are added in this order: configured auth params, redirect_uri if set,
     * state, the challenge under its configured name, then the method if set.
     */
    override val authUrl: String = authConfiguration.authUrl.toHttpUrl().newBuilder().apply {
        authConfiguration.authParams.forEach { (name, value) -> addQueryParameter(name, value) }
        authConfiguration.redirectUrl?.let { addQueryParameter(REDIRECT_URI, it) }
        addQueryParameter(STATE, securityCodes.state)
        addQueryParameter(authConfiguration.codeChallengeParamName, codeChallenge)
        authConfiguration.codeChallengeMethod?.let { addQueryParameter(CODE_CHALLENGE_METHOD, it) }
    }.build().toString()

    override val baseUrl: String?
        get() = authConfiguration.baseUrl

    override suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
        // A provider error is checked first. Its message joins the error with the description, or
        // the hint when there is no description, so access_denied with hint x gives
        // "access_denied: x".
        response.error?.let { error ->
            throw AuthorizationRejectionException(listOfNotNull(error, response.errorDescription ?: response.errorHint).joinToString(": "))
        }
        // A state that differs from the one in authUrl rejects the answer before any network call.
        if (response.state != securityCodes.state) throw InvalidCodeException("The sign-in answer belongs to another request")
        val code = response.code ?: throw InvalidCodeException("The sign-in answer holds no code")

        // Adding pairs to a map lets these entries override tokenParams keys with the same name.
        // The redirect URI comes from the configuration, else from the answer, and is left out
        // when both are null.
        val params = authConfiguration.tokenParams + listOfNotNull(
            CODE to code,
            authConfiguration.verifierParamName to securityCodes.codeVerifier,
            (authConfiguration.redirectUrl ?: response.redirectUri)?.let { REDIRECT_URI to it }
        )

        // The time is taken before the request, so expiresAt runs early by the request's duration,
        // never late.
        val now = Instant.now().epochSecond
        val session = coroutineContext.session
        // Only the form-encoded post sends authHeader. The JSON variant sends every parameter as a
        // JSON string.
        val (result, data) = when (authConfiguration.contentType) {
            RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(authConfiguration.tokenUrl, params, authConfiguration.authHeader)
            RefreshConfiguration.ContentType.JSON -> session.post(authConfiguration.tokenUrl, JsonObject(params.mapValues { JsonPrimitive(it.value) }))
        }
        val body = data.toString(Charsets.UTF_8)

        // Only Downloaded continues. NotConnected becomes NetworkConnectivityException so callers
        // can tell being offline from being refused, and every other result is treated as a
        // rejection.
        when (result) {
            is DownloadResult.Downloaded -> {}
            is DownloadResult.NotConnected -> throw NetworkConnectivityException("Can't reach ${authConfiguration.tokenUrl}: ${result.error}")
            else -> throw AuthorizationRejectionException("The token request failed: $result $body")
        }

        val json = try {
            jsonx.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            throw AuthorizationRejectionException("The token answer is not JSON: $body")
        }
        // A downloaded JSON body that contains an error key still counts as a refusal.
        if (json.containsKey(ERROR)) throw AuthorizationRejectionException("The token request was refused: $body")
        // expiresAt is now plus expiresIn, so 1000 + 3600 gives 4600. A missing expiresIn makes
        // the token expire at now.
        return jsonx.decodeFromJsonElement(OAuth2Token.serializer(), json).let { it.copy(expiresAt = now + (it.expiresIn ?: 0L)) }
    }

    // parameter names of the OAuth2 protocol (RFC 6749, RFC 7636)
    private companion object {
        const val STATE = "state"
        const val CODE = "code"
        const val ERROR = "error"
        const val REDIRECT_URI = "redirect_uri"
        const val CODE_CHALLENGE_METHOD = "code_challenge_method"
    }
}
