/*
 * Creates a new OAuth2ClientImpl for each AuthConfiguration, which gives every sign-in a fresh
 * state and code challenge.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client

class ClientProvider {
    fun createClient(authConfiguration: AuthConfiguration): OAuth2Client = OAuth2ClientImpl(authConfiguration)
}
