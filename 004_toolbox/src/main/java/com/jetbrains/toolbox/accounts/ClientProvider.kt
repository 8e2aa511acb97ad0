package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client

/**
 * Creates the OAuth2 clients that the account providers sign in with.
 */
class ClientProvider {
    fun createClient(authConfiguration: AuthConfiguration): OAuth2Client = OAuth2ClientImpl(authConfiguration)
}
