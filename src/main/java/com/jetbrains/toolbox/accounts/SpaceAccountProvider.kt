package com.jetbrains.toolbox.accounts

public interface SpaceAccountProvider : AccountProvider<SpaceAccount, OAuthSecureToken> {
    /**
     * Allows setting server URL in advance.
     */
    public fun initiateLogin(instanceUrl: String)

    // Reads the organizations' names and logos again
    public suspend fun updateOrganizationDetails()
}
