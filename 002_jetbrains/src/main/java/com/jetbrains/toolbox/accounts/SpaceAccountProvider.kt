package com.jetbrains.toolbox.accounts

public interface SpaceAccountProvider : AccountProvider<SpaceAccount, OAuthSecureToken> {
    /**
     * Allows setting server URL in advance.
     */
    public fun initiateLogin(instanceUrl: String)
}
