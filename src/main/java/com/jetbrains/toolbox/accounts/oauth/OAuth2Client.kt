/*
 * Contract for an OAuth2 client that turns an authorization response into a token.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.datamodel.OAuth2Token

interface OAuth2Client {
  val authUrl: String
  val baseUrl: String?
  val authConfiguration: AuthConfiguration
  /**
   * Suspending, so callers must invoke it from a coroutine.
   */
  suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token
}
